/*
 * Simple names used to match Modifier.then calls and to reference ibgTrackingInfo.
 */
package com.instabug.compilerextension

object FunctionNames {
    const val ModifierThen = "then"
    const val IBGTrackingInfo = "ibgTrackingInfo"
}
