/*
 * Decides whether the running Kotlin compiler is exactly the one version this extension expects,
 * and reports an error through the supplied message collector when it is not. The match is plain
 * string equality, and only DefaultConfigurator.shouldSuppressCompatibilityCheck can override a
 * mismatch. Anything thrown during the check is rethrown as an Error carrying the generic failure
 * message, so a caller gets either a Boolean or a fatal error.
 */
package com.instabug.compilerextension

import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.config.KotlinCompilerVersion

internal object VersionChecker {
    private const val KOTLIN_VERSION_EXPECTATION = "1.9.23"
    private const val CURRENT_COMPILER_EXTENSION_VERSION = "1.9.23.0"

    private const val COMPATIBILITY_ERROR_MESSAGE =
        "This version ($CURRENT_COMPILER_EXTENSION_VERSION) of the IBG Compiler requires " +
                "Kotlin version $KOTLIN_VERSION_EXPECTATION but you appear to be using Kotlin version %s which is not" +
                " known to be compatible.  Please consult the Compiler-Kotlin compatibility map located at " +
                "https://docs.compiler-vendor.example/docs/android-kotlin-compilers-compatibility " +
                "to choose a compatible version pair (or `compatibilityCheckSuppressionEnabled` but don't say I didn't warn you!)."

    private const val COMPATIBILITY_CHECK_FAILURE_MESSAGE =
        "Something went wrong while checking for version compatibility between the " +
                "IBG Compiler and the Kotlin Compiler.  It is possible that the versions " +
                "are incompatible.  Please verify your kotlin version " +
                " and consult the Compiler-Kotlin compatibility map located at " +
                "https://docs.compiler-vendor.example/docs/android-kotlin-compilers-compatibility"

    fun isOnCompatibleVersions(
        messageCollector: MessageCollector
    ): Boolean {
        return try {
            val kotlinVersion = KotlinCompilerVersion.getVersion()
            // A null version makes checkNotNull throw IllegalStateException, which the catch below
            // turns into an Error instead of a false result.
            checkNotNull(kotlinVersion) { "Kotlin Compiler version unknown" }

            // For example, a reported version of "1.9.22" fails the equality check and passes only
            // when suppression is enabled.
            val isCompatibleVersions =
                kotlinVersion == KOTLIN_VERSION_EXPECTATION ||
                        DefaultConfigurator.shouldSuppressCompatibilityCheck

            if (!isCompatibleVersions) {
                messageCollector.error(String.format(COMPATIBILITY_ERROR_MESSAGE, kotlinVersion))
                return false
            }

            true
        } catch (t: Throwable) {
            throw Error(COMPATIBILITY_CHECK_FAILURE_MESSAGE, t)
        }
    }
}
