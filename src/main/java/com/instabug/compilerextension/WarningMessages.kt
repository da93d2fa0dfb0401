package com.instabug.compilerextension

/**
 * Each message holds one %s, which callers fill through String.format with the qualified name of
 * the definition that could not be found.
 */
internal object WarningMessages {
    /* Warning when ibgTrackingInfo reference could not be found, this will prevent the extension from running */
    const val IBGRefNotFound =
        "No definition found for %s, IBG auto tagging Compiler extension won't run. Please make sure that " +
                "you're using either [com.instabug.library:instabug-compose] or [com.instabug.library:instabug-compose-apm] as " +
                "a dependency"

    // Used when a Compose definition (Modifier, Modifier.then() or Modifier.Companion) could not be found,
    // which indicates the compose dependency was not found and this will prevent the extension from running
    const val ComposeDefinitionNotFound =
        "No definition found for %s, IBG auto tagging Compiler extension won't run. Please make sure that " +
                "you're applying IBG plugin on compose-enabled project."
}
