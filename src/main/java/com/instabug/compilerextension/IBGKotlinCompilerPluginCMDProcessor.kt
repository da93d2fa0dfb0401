/*
 * Command-line entry point for the plugin, discovered through the service loader. It advertises
 * DefaultConfigurator's option list and passes each received option to
 * DefaultConfigurator.process, which stores it in the compiler configuration for the registrar to
 * resolve. An unrecognised option name makes process throw.
 */
package com.instabug.compilerextension

import com.google.auto.service.AutoService
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

@AutoService(CommandLineProcessor::class)
class IBGKotlinCompilerPluginCMDProcessor : CommandLineProcessor {
    override val pluginId: String = Constants.PluginID

    // List of configuration options that the plugin accepts
    override val pluginOptions: Collection<CliOption> = DefaultConfigurator.getOptionsList()

    override fun processOption(
        option: AbstractCliOption, value: String, configuration: CompilerConfiguration
    ) {
        DefaultConfigurator.process(option, value, configuration)
    }
}
