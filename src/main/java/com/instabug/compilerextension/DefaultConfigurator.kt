package com.instabug.compilerextension

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * A single shared instance, so the flags read by the registrar and the logging helpers are
 * whatever the last resolve() call stored.
 */
internal object DefaultConfigurator : Configurator {


    /**
     * A string representing the option's name.
     */
    private const val OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS = "debugLogsEnabled"
    private const val OPTION_SUPPRESS_COMPATIBILITY_CHECK = "compatibilityCheckSuppressionEnabled"
    private const val OPTION_ENABLED_COMPOSE_AUTO_TAGGING = "composeAutoTaggingEnabled"

    private val KEY_ENABLE_EXTENSIONS_DEBUG_LOGS =
        CompilerConfigurationKey<Boolean>(OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS)
    private val KEY_SUPPRESS_COMPATIBILITY_CHECK =
        CompilerConfigurationKey<Boolean>(OPTION_SUPPRESS_COMPATIBILITY_CHECK)
    private val KEY_ENABLE_COMPOSE_AUTO_TAGGING =
        CompilerConfigurationKey<Boolean>(OPTION_ENABLED_COMPOSE_AUTO_TAGGING)


    /**
     * These start values match the fallbacks in resolve(): auto tagging on, the other two off.
     */
    override var isDebugLogsEnabled: Boolean = false
    override var shouldSuppressCompatibilityCheck = false
    override var isComposeAutoTaggingEnabled = true

    // Options accepted by the plugin, built once.
    private val optionsList: List<CliOption> = buildList {
        add(
            CliOption(
                optionName = OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS,
                valueDescription = "boolean",
                description = "Whether to enable debug logs or not",
                required = false, // Is the option required for the compilation to work?
            )
        )

        add(
            CliOption(
                optionName = OPTION_SUPPRESS_COMPATIBILITY_CHECK,
                valueDescription = "boolean",
                description = "Whether to suppress IBG/Kotlin Compiler compatibility checks",
                required = false
            )
        )

        add(
            CliOption(
                optionName = OPTION_ENABLED_COMPOSE_AUTO_TAGGING,
                valueDescription = "boolean",
                description = "Whether to enable IBG Compose auto tagging",
                required = false // Is the option required for the compilation to work?
            )
        )
    }

    override fun getOptionsList(): List<CliOption> = optionsList

    /**
     * The processor receives only the options its plugin registered, and plugin ID is used as the prefix of option names
     * to avoid any possible conflicts between plugins.
     *
     * @param option          The CliOption which was used in the compiler arguments .
     * @param value           The value of the option.
     * @param configurations  The instance of CompilerConfiguration to store values.
     */
    override fun process(
        option: AbstractCliOption,
        value: String,
        configurations: CompilerConfiguration
    ) {

        // Only the names in optionsList are expected here; any other name throws
        // IllegalStateException and stops compilation.
        when (option.optionName) {
            OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS -> {
                // toBoolean() gives true only for "true" in any letter case, so "1", "yes" or a
                // typo all store false.
                configurations.put(KEY_ENABLE_EXTENSIONS_DEBUG_LOGS, value.toBoolean())
            }

            OPTION_ENABLED_COMPOSE_AUTO_TAGGING -> {
                configurations.put(KEY_ENABLE_COMPOSE_AUTO_TAGGING, value.toBoolean())
            }

            OPTION_SUPPRESS_COMPATIBILITY_CHECK -> {
                configurations.put(KEY_SUPPRESS_COMPATIBILITY_CHECK, value.toBoolean())
            }

            else -> error("Unexpected config option ${option.optionName}")
        }
    }

    override fun resolve(configurations: CompilerConfiguration) {
        // A missing option falls back to the default, so auto tagging stays on unless explicitly
        // set to a false value.
        isComposeAutoTaggingEnabled = configurations[KEY_ENABLE_COMPOSE_AUTO_TAGGING] ?: true
        isDebugLogsEnabled = configurations[KEY_ENABLE_EXTENSIONS_DEBUG_LOGS] ?: false
        shouldSuppressCompatibilityCheck = configurations[KEY_SUPPRESS_COMPATIBILITY_CHECK] ?: false
    }
}
