/*
 * Plugin settings contract: it lists the accepted command-line options and stores each parsed
 * value in the compiler configuration through process. Later, resolve reads those values back into
 * the three boolean flags.
 */
package com.instabug.compilerextension

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.config.CompilerConfiguration

internal interface Configurator {
    val isDebugLogsEnabled: Boolean
    val shouldSuppressCompatibilityCheck: Boolean
    val isComposeAutoTaggingEnabled: Boolean
    fun getOptionsList(): List<CliOption>
    fun process(option: AbstractCliOption, value: String, configurations: CompilerConfiguration)
    fun resolve(configurations: CompilerConfiguration)
}
