/*
 * Groups the IR symbols the transformer hands to its builder helpers; modifierClass supplies the
 * Modifier type and modifierThenFunction the combining call.
 */
package com.instabug.compilerextension.autotagging

import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol

data class PreloadedRefs(
    val ibgTrackingInfoFunction: IrSimpleFunctionSymbol,
    val modifierThenFunction: IrSimpleFunctionSymbol,
    val modifierClass: IrClassSymbol,
    val modifierCompanionClass: IrClassSymbol,
)
