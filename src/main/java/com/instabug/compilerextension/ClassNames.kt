/*
 * Simple names used to build the class IDs for Compose's Modifier and its Companion.
 */
package com.instabug.compilerextension

internal object ClassNames {
    const val Companion = "Companion"
    const val AndroidxModifier = "Modifier"
}
