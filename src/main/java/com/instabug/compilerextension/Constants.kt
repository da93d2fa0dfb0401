/*
 * Plugin ID reported by the command-line processor, namespacing the plugin's options.
 */
package com.instabug.compilerextension

object Constants {
    const val PluginID = "com.instabug.compiler-extension"
}
