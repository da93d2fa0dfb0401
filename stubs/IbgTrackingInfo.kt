// Stand-in for Instabug's compose library (com.instabug.library:instabug-compose), which is the maker's and not
// served here: only the ibgTrackingInfo modifier that the compiler extension inserts, written from its callers.
package com.instabug.compose

import androidx.compose.ui.Modifier

/** Holds the tracking values of a composable call, and prints them. */
data class IbgTrackingInfo(val type: String, val source: String, val label: String?) : Modifier.Element

fun Modifier.ibgTrackingInfo(type: String, source: String, label: String? = null): Modifier =
    then(IbgTrackingInfo(type, source, label))
