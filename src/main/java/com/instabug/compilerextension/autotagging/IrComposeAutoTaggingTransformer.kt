/*
 * Rewrites IR calls inside Composable functions so that each call with a Modifier-typed parameter
 * receives a tracking modifier built from the called function's name, the enclosing caller's name
 * and any label content. visitFunctionNew pushes a Composable that has a body onto
 * visitedFunctions before descending into it and pops it afterwards, so visitCall can find its
 * caller on that stack. Functions that are not Composable, or have no body, are visited without
 * being pushed. visitCall builds the tracking call from the preloaded symbols, then either fills
 * an absent Modifier argument or combines it with the given one, and finally continues into the
 * call's children.
 */
package com.instabug.compilerextension.autotagging

import com.instabug.compilerextension.asFqName
import com.instabug.compilerextension.ibgAdjustedThenCall
import com.instabug.compilerextension.ibgTrackingInfoModifierIrCall
import com.instabug.compilerextension.isModifierThen
import com.instabug.compilerextension.isNotAnonymous
import com.instabug.compilerextension.labelContentOrNull
import com.instabug.compilerextension.warnIfDebugEnabled
import kotlin.collections.ArrayDeque
import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.util.dump
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.name.FqName

/**
 * IrTransformer which monitors calls made inside Composable functions of the file scanned for compilation.
 * For any call of a function that has a 'Modifier' parameter, it puts [ibgTrackingInfoModifierIrCall]
 * at that parameter when no argument is given there. When a Modifier argument is given, it is replaced
 * by the result of [ibgAdjustedThenCall] that combines it with [ibgTrackingInfoModifierIrCall],
 * unless [isModifierThen] holds for the call.
 */
class IrComposeAutoTaggingTransformer(
    private val messageCollector: MessageCollector,
    private val context: IrPluginContext,
    private val references: PreloadedRefs,
) : IrElementTransformerVoidWithContext() {

    /**
     * Stack of Composable functions currently being visited, innermost last; each push in
     * visitFunctionNew is matched by a pop once that body has been transformed.
     */
    private val visitedFunctions = ArrayDeque<IrFunction>()

    override fun visitFunctionNew(declaration: IrFunction): IrStatement {
        if (declaration.symbol.owner.hasAnnotation(FqName("androidx.compose.runtime.Composable"))) {
            messageCollector.warnIfDebugEnabled("Visiting Composable: (${declaration.fqNameWhenAvailable})")
        } else {
            return super.visitFunctionNew(declaration)
        }

        val oldBody = declaration.body
        if (oldBody == null) {
            messageCollector.warnIfDebugEnabled("Composable (${declaration.fqNameWhenAvailable}) body is null, skipping ...")
            return super.visitFunctionNew(declaration)
        }
        messageCollector.warnIfDebugEnabled("Composable (${declaration.fqNameWhenAvailable}) original body (Ir): ${oldBody.dump()}")

        // The push comes before and the pop after the super call, so every call reached inside
        // this body, including calls in nested functions, sees this function on the stack.
        // Balanced nesting means removeLast drops exactly this entry.
        visitedFunctions.add(declaration)
        val newDeclaration = super.visitFunctionNew(declaration)
        visitedFunctions.removeLast()
        messageCollector.warnIfDebugEnabled("Composable (${declaration.fqNameWhenAvailable}) transformed body (Ir): ${declaration.body?.dump()}")
        return newDeclaration
    }

    override fun visitCall(expression: IrCall): IrExpression {
        val call = expression.symbol.owner
        val callName = call.name
        messageCollector.warnIfDebugEnabled("Visiting call (${callName})")

        // Picks the innermost entry for which isNotAnonymous holds, falling back to the innermost
        // entry otherwise; with the stack [Screen, an anonymous Composable] the caller is Screen.
        val caller = visitedFunctions.asReversed().firstOrNull { it.isNotAnonymous() } ?: visitedFunctions.lastOrNull()
        if (caller != null) {
            val callerName = caller.name.toString()
            messageCollector.warnIfDebugEnabled("Call (${callName}) of caller ($callerName) original expression (Ir): ${expression.dump()}")
            val modifierClassFq = "androidx.compose.ui.Modifier".asFqName()

            // Only the first parameter whose class is Modifier is used, and the result is -1 when
            // there is none; for parameters (text, modifier, color) the index is 1.
            val modifierParameterIndex = call.valueParameters
                .indexOfFirst { it.type.classFqName == modifierClassFq }

            if (modifierParameterIndex > -1) {
                val modifierArgument = expression.getValueArgument(modifierParameterIndex)
                val modifierClassType = references.modifierClass.owner.defaultType
                // The builder is scoped to the innermost visited function, which can differ from
                // the caller chosen above.
                val declarationBuilder = DeclarationIrBuilder(
                    context,
                    visitedFunctions.last().symbol
                )

                // callType is the called function's name and callSource the caller's name, so Text
                // called inside Screen yields "Text" and "Screen".
                val ibgModifierSyntheticCall = declarationBuilder.ibgTrackingInfoModifierIrCall(
                    references = references,
                    modifierClassType = modifierClassType,
                    callType = callName.toString(),
                    callSource = callerName,
                    labelContent = expression.labelContentOrNull()
                )

                // A null argument means the call relies on the parameter's default, so the
                // tracking modifier is placed there directly.
                if (modifierArgument == null) {
                    messageCollector.warnIfDebugEnabled("Transforming call (${callName}) of caller ($callerName) as default-modifier argument holder")
                    expression.putValueArgument(modifierParameterIndex, ibgModifierSyntheticCall)
                } else if (!expression.isModifierThen()) {
                    messageCollector.warnIfDebugEnabled("Transforming call (${callName}) of caller ($callerName) as user-provided-modifier argument holder")
                    expression.putValueArgument(
                        modifierParameterIndex,
                        declarationBuilder.ibgAdjustedThenCall(
                            references.modifierThenFunction,
                            modifierClassType,
                            ibgModifierSyntheticCall,
                            modifierArgument
                        )
                    )
                }
                messageCollector.warnIfDebugEnabled("Call (${callName}) of caller ($callerName) transformed expression (Ir): ${expression.dump()}")
            } else {
                messageCollector.warnIfDebugEnabled("Call (${callName}) of caller ($callerName) doesn't have a Modifier argument, skipping ...")
            }
        } else {
            messageCollector.warnIfDebugEnabled("There's no relevant Composable for call (${callName}) in stack, skipping ...")
        }
        // The super call visits the call's receiver and arguments, which now include any inserted
        // tracking expression.
        return super.visitCall(expression)
    }
}
