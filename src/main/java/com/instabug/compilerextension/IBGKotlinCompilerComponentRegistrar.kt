/*
 * Registers the plugin's compiler components for the non-K2 pipeline and is discovered through the
 * service loader via AutoService. It takes the message collector from the configuration and
 * resolves the parsed options into DefaultConfigurator. It then runs the version check. Only when
 * that check passes and auto tagging is enabled does it add the Compose auto-tagging IR extension.
 */
package com.instabug.compilerextension

import com.google.auto.service.AutoService
import com.instabug.compilerextension.autotagging.IrComposeAutoTaggingExtension
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.com.intellij.mock.MockProject
import org.jetbrains.kotlin.com.intellij.openapi.extensions.LoadingOrder
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

@AutoService(ComponentRegistrar::class)
internal class IBGKotlinCompilerComponentRegistrar : ComponentRegistrar {
    override val supportsK2 = false

    override fun registerProjectComponents(
        project: MockProject, configuration: CompilerConfiguration
    ) {
        // Falls back to MessageCollector.NONE, so reports are dropped when no collector is
        // configured.
        val projectMessageCollector: MessageCollector =
            configuration.get(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)

        // Must run before the checks below, because they read flags that resolve sets; otherwise
        // the flags keep their initial values.
        DefaultConfigurator.resolve(configuration)

        if (VersionChecker.isOnCompatibleVersions(projectMessageCollector)) {
            registerComposeAutoTaggingTransformerIfEnabled(
                project = project,
                messageCollector = projectMessageCollector
            )
        }
    }

    private fun registerComposeAutoTaggingTransformerIfEnabled(
        project: MockProject,
        messageCollector: MessageCollector
    ) {
        if (!DefaultConfigurator.isComposeAutoTaggingEnabled) {
            messageCollector.warnStrongly(
                "Compose auto tagging is disabled, skipping extension registration"
            )
            return
        }

        // LoadingOrder.FIRST places this extension ahead of other IR generation extensions at this
        // point.
        project.extensionArea
            .getExtensionPoint(IrGenerationExtension.extensionPointName)
            .registerExtension(IrComposeAutoTaggingExtension(messageCollector), LoadingOrder.FIRST, project)
    }
}
