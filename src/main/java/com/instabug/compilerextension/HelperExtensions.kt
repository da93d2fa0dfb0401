package com.instabug.compilerextension

import com.instabug.compilerextension.autotagging.PreloadedRefs
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irGetObject
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.IrSimpleType
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol

/**
 * Drops the message unless debug logs are enabled, and that flag is false until
 * DefaultConfigurator.resolve() has run.
 */
fun MessageCollector.warnIfDebugEnabled(message: String) {
    if (!DefaultConfigurator.isDebugLogsEnabled) return
    report(
        CompilerMessageSeverity.WARNING,
        "[IBG] $message"
    )
}

/**
 * Reported whatever the debug log flag is.
 */
fun MessageCollector.warnStrongly(message: String) {
    report(
        CompilerMessageSeverity.STRONG_WARNING,
        "[IBG] $message"
    )
}

fun MessageCollector.error(message: String) {
    report(
        CompilerMessageSeverity.ERROR,
        "[IBG] $message"
    )
}

/**
 * Lambdas and anonymous functions carry SpecialNames.ANONYMOUS as their name.
 */
fun IrFunction.isNotAnonymous() = name != SpecialNames.ANONYMOUS


// region IrCall Extensions
internal fun IrCall.isModifierThen() =
    symbol.owner.name.toString() == FunctionNames.ModifierThen

// endregion


// region IrPluginContext Extensions ----------------------------------------------------------------------------------

/**
 * Retrieves the function reference to `com.instabug.compose.ibgTrackingInfo(type, source, label)`.
 */
internal val IrPluginContext.ibgTrackingInfoFunctionReference: IrSimpleFunctionSymbol
    get() {
        // Built from a package FqName, so it names the top-level function
        // com.instabug.compose.ibgTrackingInfo.
        val ibgTrackingInfoCallableId =
            PackagePaths.IBGCompose.asFqName().callableIdFor(FunctionNames.IBGTrackingInfo)
        // single() throws when the function can't be resolved or when more than one overload
        // matches.
        return referenceFunctions(ibgTrackingInfoCallableId).single()
    }
/**
 * Retrieves the class reference to `androidx.compose.ui.Modifier`.
 */
internal val IrPluginContext.modifierClassRef: IrClassSymbol?
    get() {
        // Returns null when Modifier can't be resolved from the compilation classpath.
        val modifierClassId = PackagePaths.AndroidxComposeUI.asFqName()
            .classIdFor(ClassNames.AndroidxModifier)
        return referenceClass(modifierClassId)
    }

/**
 * Retrieves the class reference to `androidx.compose.ui.Modifier.Companion`.
 */
internal val IrPluginContext.modifierCompanionClassRef: IrClassSymbol?
    get() {
        // Companion is nested under Modifier, so its ClassId comes from Modifier's ClassId and not
        // from the package.
        val modifierCompanionClassId = PackagePaths.AndroidxComposeUI.asFqName().classIdFor(ClassNames.AndroidxModifier)
            .createNestedClassId(Name.identifier(ClassNames.Companion))
        return referenceClass(modifierCompanionClassId)
    }

/**
 * Retrieves the function reference to `androidx.compose.ui.Modifier.then(other)`.
 */
internal val IrPluginContext.modifierThenFunctionRef: IrSimpleFunctionSymbol
    get() {
        // Built from a ClassId, so then is looked up as a member of Modifier.
        val modifierThenFuncId =
            PackagePaths.AndroidxComposeUI.asFqName().classIdFor(ClassNames.AndroidxModifier)
                .callableIdFor(FunctionNames.ModifierThen)
        // single() throws if then is missing or overloaded.
        return referenceFunctions(modifierThenFuncId).single()
    }
// endregion


// region String Extensions -------------------------------------------------------------------------------------------
internal fun String.asFqName() = FqName(this)
// endregion

// region FqName Extensions -------------------------------------------------------------------------------------------

internal fun FqName.classIdFor(name: String): ClassId =
    ClassId(this, Name.identifier(name))
// endregion

// region CallableId Extensions ---------------------------------------------------------------------------------------

internal fun FqName.callableIdFor(callableName: String): CallableId =
    CallableId(this, Name.identifier(callableName))

/**
 * Produces a member callable id, unlike the FqName overload, which produces a top-level one.
 */
internal fun ClassId.callableIdFor(name: String): CallableId =
    CallableId(this, Name.identifier(name))
// endregion


// region IR Builder Extensions ---------------------------------------------------------------------------------------

/**
 * We can attach metadata for the tracking modifier (e.g., trackingType, source, etc...) to track compose components,
 * that the user wrapped with a modifier in the following way:
 *
 * ```
 * Modifier.ibgTrackingInfo(type = "clicked", label = "Back Arrow")
 *     .then(
 *         modifier = Modifier
 *             .background(
 *                 color = MaterialTheme.colorScheme.primary,
 *                 shape = CircleShape,
 *             )
 *     )
 * ```
 */
internal fun DeclarationIrBuilder.ibgTrackingInfoModifierIrCall(
    references: PreloadedRefs,
    modifierClassType: IrSimpleType,
    callType: String,
    callSource: String,
    labelContent: IrExpression?
): IrCall = irCall(references.ibgTrackingInfoFunction, modifierClassType).also {
    // Mirrors writing Modifier.ibgTrackingInfo(...) in source, with the Companion object as the
    // receiver.
    it.extensionReceiver =
        irGetObject(references.modifierCompanionClass) // ibgTrackingInfo is called on Modifier.Companion

    // Indexes follow the declared order type, source, label; reordering those parameters silently
    // swaps the values passed.
    it.putValueArgument(
        index = 0, // `type` parameter
        valueArgument = irString(callType)
    )

    it.putValueArgument(
        index = 1, // `source` parameter
        valueArgument = irString(callSource)
    )

    // A null label leaves this argument slot with no expression.
    it.putValueArgument(
        index = 2, // `label` parameter
        valueArgument = labelContent
    )
}

/**
 * We want to put out new modifier tracking ibgTrackingInfo(...) _before_ the
 * user's original modifier. The outcome is something like
 *
 * ```
 * Modifier
 *     .ibgTrackingInfo(...)
 *     .then(
 *         modifier = Modifier.background(...)
 *     )
 * ```
 *
 * The last `then(modifier)` call will take the contents of the user's modifier that we wrap, in this example
 * `Modifier.background(...)`, and add it to `.ibgTrackingInfo(...)`, the modifier we created, to form a
 * single `Modifier` instance out of them: `Modifier.ibgTrackingInfo(...).background(...)
 */
internal fun DeclarationIrBuilder.ibgAdjustedThenCall(
    modifierThenFunctionRef: IrSimpleFunctionSymbol,
    modifierClassType: IrSimpleType,
    ibgModifierSyntheticCall: IrCall,
    originalModifierExpression: IrExpression?,
): IrCall = irCall(modifierThenFunctionRef, modifierClassType).also {
    // set `then(...)` caller to |Modifier.ibgTrackingInfo|
    it.dispatchReceiver = ibgModifierSyntheticCall

    // set |modifier| arg to user's original modifier: e.g., the "background" modifier
    it.putValueArgument(0, originalModifierExpression)
}

/**
 * If `this` refers to a call to `Text` or `BasicText` with a `text: String` parameter, we return the value passed to
 * the `text` parameter (sometimes called the "label").
 *
 * i.e., If our call (`this`) references `Text` like below, calling [labelContentOrNull] returns
 * an `IrExpression` representing the value of the `text` argument (such as "Hi, click me!" below), so that we can
 * attach the label as tracking metadata.
 *
 * ```
 * Text(
 *     text = “Hi, click me!",
 *     color = Color.Blue,
 *     modifier = Modifier.clickable { /* Take some action */ },
 *     fontSize = 30.sp,
 * )
 * ```
 */
internal fun IrCall.labelContentOrNull(): IrExpression? {
    // Only the simple name is compared, so a Text or BasicText from any package matches.
    val callName = symbol.owner.name.toString()

    if (callName != "Text" && callName != "BasicText") return null

    // Both the name text and the type kotlin.String must match; an overload whose text has another
    // type gives -1.
    val textIndex = symbol.owner.valueParameters.indexOfFirst {
        it.type.classFqName == FqName("kotlin.String") && it.name.toString() == "text"
    }
    if (textIndex < 0) return null
    // The parameter index is also the argument index, e.g. text declared first gives
    // getValueArgument(0). The result is null when the call site passed no text.
    return getValueArgument(textIndex) // The composable function's |text| parameter
}
// endregion
