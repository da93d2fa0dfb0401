/*
 * When called for a module fragment during IR generation, this resolves four symbols that the
 * tagging transformer needs, and it runs that transformer over the module only when all four
 * resolve. Each lookup is wrapped in runCatching. A lookup that throws, or one of the two wrapped
 * in requireNotNull that returns null, is reported through warnStrongly with the missing
 * definition's name, and the method then returns without touching the module. The lookups run in a
 * fixed order and stop at the first failure, so each run reports one missing definition at most.
 * The resolved symbols are bundled into PreloadedRefs and passed to the transformer together with
 * the collector and the plugin context.
 */
package com.instabug.compilerextension.autotagging

import com.instabug.compilerextension.WarningMessages
import com.instabug.compilerextension.ibgTrackingInfoFunctionReference
import com.instabug.compilerextension.modifierClassRef
import com.instabug.compilerextension.modifierCompanionClassRef
import com.instabug.compilerextension.modifierThenFunctionRef
import com.instabug.compilerextension.warnIfDebugEnabled
import com.instabug.compilerextension.warnStrongly
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment

internal class IrComposeAutoTaggingExtension(private val messageCollector: MessageCollector) :
    IrGenerationExtension {
    override fun generate(
        moduleFragment: IrModuleFragment,
        pluginContext: IrPluginContext
    ) {
        // Preloading references to classes/functions that will be transformed into in the transformer
        val ibgTrackingInfoFunctionRef = runCatching {
            pluginContext.ibgTrackingInfoFunctionReference
        }.getOrElse {
            messageCollector.warnStrongly(
                String.format(WarningMessages.IBGRefNotFound, "com.instabug.compose.ibgTrackingInfo()")
            )
            return
        }

        // requireNotNull turns a null result into an IllegalArgumentException, so a missing
        // Modifier class takes the same warning-and-return path as a lookup that throws.
        val modifierClassRef = runCatching {
            requireNotNull(pluginContext.modifierClassRef)
        }.getOrElse {
            messageCollector.warnStrongly(
                String.format(
                    WarningMessages.ComposeDefinitionNotFound, "androidx.compose.ui.Modifier"
                )
            )
            return
        }

        val modifierThenFunctionRef = runCatching {
            pluginContext.modifierThenFunctionRef
        }.getOrElse {
            messageCollector.warnStrongly(
                String.format(
                    WarningMessages.ComposeDefinitionNotFound, "androidx.compose.ui.Modifier.then()"
                )
            )
            return
        }

        val modifierCompanionClassRef = runCatching {
            requireNotNull(pluginContext.modifierCompanionClassRef)
        }.getOrElse {
            messageCollector.warnStrongly(
                String.format(
                    WarningMessages.ComposeDefinitionNotFound,
                    "androidx.compose.ui.Modifier.Companion"
                )
            )
            return
        }

        messageCollector.warnIfDebugEnabled(
            "References loaded, registering Compose auto tagging transformer"
        )

        val transformer = IrComposeAutoTaggingTransformer(
            messageCollector,
            pluginContext,
            PreloadedRefs(
                ibgTrackingInfoFunctionRef,
                modifierThenFunctionRef,
                modifierClassRef,
                modifierCompanionClassRef
            )
        )
        // This step is reached only when all four lookups have succeeded, and null is passed as
        // the transformer's data argument.
        moduleFragment.transform(transformer, null)
    }
}
