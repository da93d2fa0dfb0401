/*
 * Package names used to build the IDs for ibgTrackingInfo and Compose's Modifier.
 */
package com.instabug.compilerextension

object PackagePaths {
    const val IBGCompose = "com.instabug.compose"
    const val AndroidxComposeUI = "androidx.compose.ui"
}
