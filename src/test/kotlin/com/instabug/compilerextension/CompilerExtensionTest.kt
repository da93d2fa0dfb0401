/*
 * Compiles a fixed Compose source with the plugin from target/classes through the Kotlin
 * compiler's command-line entry point, then loads the produced ScreenKt class and calls run to
 * read what each composable received. compile builds the arguments, passes every option as a
 * plugin option under Constants.PluginID, and runs the compiler in this JVM or in a child java
 * process. Compiled keeps the compiler's text output and the output directory. Each test compares
 * the received strings with tagged or untouched and searches the messages for [IBG] lines.
 */
package com.instabug.compilerextension

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler

/** Compiles a small Compose screen with the extension loaded by the Kotlin compiler, then runs it. */
class CompilerExtensionTest {
    private val testClasspath = System.getProperty("java.class.path").split(File.pathSeparator)
    /**
     * Keeps only jars named kotlin-stdlib, ui-desktop or runtime-desktop followed by a dotted
     * version and .jar, so a -sources jar of the same library does not match.
     */
    private val stdlibAndCompose = testClasspath.filter { Regex("/(kotlin-stdlib|ui-desktop|runtime-desktop)-[0-9.]+\\.jar$") in it }
    /**
     * single throws unless exactly one classpath entry ends with test-classes; compile adds that
     * directory to the libraries by default.
     */
    private val instabugStandIn = testClasspath.single { it.endsWith("test-classes") }

    private val screen = createTempDirectory().resolve("Screen.kt").toFile().apply {
        writeText(
            """
            import androidx.compose.runtime.Composable
            import androidx.compose.ui.Modifier

            data class Tag(val name: String) : Modifier.Element
            val received = mutableListOf<String>()

            @Composable fun Text(text: String, modifier: Modifier = Modifier) { received += text + ": " + modifier }
            @Composable fun Box(modifier: Modifier = Modifier, content: () -> Unit = {}) { received += "Box: " + modifier; content() }

            @Composable fun Screen() {
                Text(text = "Hi")
                Box(Tag("user")) { Text("inner") }
                Box(Modifier.then(Tag("then")))
            }
            fun plain() = Text("plain")
            fun run(): List<String> { Screen(); plain(); return received }
            """.trimIndent()
        )
    }

    /**
     * Expected output with tagging: calls inside Screen get an IbgTrackingInfo with the callee as
     * type and Screen as source. A default Modifier is replaced, while an explicit modifier prints
     * as a list with the tracking element first. plain is not a composable and keeps Modifier.
     */
    private val tagged = listOf(
        "Hi: IbgTrackingInfo(type=Text, source=Screen, label=Hi)",
        "Box: [IbgTrackingInfo(type=Box, source=Screen, label=null), Tag(name=user)]",
        "inner: IbgTrackingInfo(type=Text, source=Screen, label=inner)",
        "Box: [IbgTrackingInfo(type=Box, source=Screen, label=null), Tag(name=then)]",
        "plain: Modifier",
    )
    /**
     * Expected output when nothing is rewritten: each call keeps the modifier it was written with.
     */
    private val untouched = listOf("Hi: Modifier", "Box: Tag(name=user)", "inner: Modifier", "Box: Tag(name=then)", "plain: Modifier")

    /**
     * The loader's parent is the test's loader, so Compose and com.instabug.compose resolve from
     * the test classpath, while each compile's received list starts empty.
     */
    private class Compiled(val messages: String, val classes: File) {
        /** What the composables received, or a failure when nothing was compiled. */
        fun run(): List<*> = URLClassLoader(arrayOf(classes.toURI().toURL()), javaClass.classLoader)
            .loadClass("ScreenKt").getMethod("run").invoke(null) as List<*>
    }

    /** Compiles [source] in this JVM, or in another one when [otherCompiler] is the jar of another Kotlin compiler. */
    private fun compile(
        vararg options: String,
        libraries: List<String> = stdlibAndCompose + instabugStandIn,
        source: File = screen,
        otherCompiler: String? = null
    ): Compiled {
        // A fresh directory per compile keeps earlier classes out, which the checks for absent
        // class files rely on.
        val classes = createTempDirectory().toFile()
        // -no-stdlib and -no-reflect leave libraries as the whole classpath. An option like
        // debugLogsEnabled=true becomes -P plugin:<PluginID>:debugLogsEnabled=true.
        val arguments = listOf(
            "-no-stdlib", "-no-reflect", "-Xplugin=target/classes", "-d", classes.path,
            "-cp", libraries.joinToString(File.pathSeparator), source.path
        ) + options.flatMap { listOf("-P", "plugin:${Constants.PluginID}:$it") }
        val messages = if (otherCompiler == null) {
            // The exit code is ignored, so a failure shows only in messages and in missing class
            // files.
            ByteArrayOutputStream().also { K2JVMCompiler().exec(PrintStream(it), *arguments.toTypedArray()) }.toString()
        } else {
            // Replaces the embeddable compiler on the classpath with the given jar, so the child
            // runs that compiler with the same plugin.
            val compilerClasspath = testClasspath.filterNot { "kotlin-compiler-embeddable" in it } + otherCompiler
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Stderr is merged into stdout, and readText blocks until the output stream closes.
            ProcessBuilder(listOf(java, "-cp", compilerClasspath.joinToString(File.pathSeparator), K2JVMCompiler::class.java.name) + arguments)
                .redirectErrorStream(true).start().inputStream.bufferedReader().readText()
        }
        return Compiled(messages, classes)
    }

    @Test
    fun `tags each call inside a composable and leaves the rest as written`() {
        val compiled = compile()
        assertEquals(tagged, compiled.run())
        assertFalse("[IBG]" in compiled.messages, compiled.messages)
    }

    @Test
    fun `disabled auto tagging warns and tags nothing, and an undeclared option is refused`() {
        val compiled = compile("composeAutoTaggingEnabled=false")
        // The compile still succeeds after this warning and writes classes that were not
        // rewritten.
        assertContains(compiled.messages, "warning: [IBG] Compose auto tagging is disabled, skipping extension registration")
        assertEquals(untouched, compiled.run())

        // An option the plugin does not declare makes the compiler report it.
        assertContains(compile("tagEverything=true").messages, "unsupported plugin option")
    }

    @Test
    fun `debug logs trace each composable as warnings`() {
        val messages = compile("debugLogsEnabled=true").messages
        // Debug traces are reported at warning severity, so they appear in messages as warning:
        // lines.
        assertContains(messages, "warning: [IBG] Visiting Composable: (Screen)")
        assertContains(messages, "warning: [IBG] Composable (Screen) transformed body (Ir):")
    }

    @Test
    fun `without Instabug's library or Compose the compile goes on untouched`() {
        // Without test-classes, ibgTrackingInfo cannot be found, so the plugin warns and the
        // screen compiles without tagging.
        val compiled = compile(libraries = stdlibAndCompose)
        assertContains(compiled.messages, String.format(WarningMessages.IBGRefNotFound, "com.instabug.compose.ibgTrackingInfo()"))
        assertEquals(untouched, compiled.run())

        // This source has no Compose imports and is compiled against only the standard library and
        // test-classes, so Modifier is absent.
        val plain = File(screen.parentFile, "Plain.kt").apply { writeText("fun main() = println(\"no Compose here\")") }
        val withoutCompose = compile(libraries = stdlibAndCompose.filter { "kotlin-stdlib" in it } + instabugStandIn, source = plain)
        assertContains(withoutCompose.messages, String.format(WarningMessages.ComposeDefinitionNotFound, "androidx.compose.ui.Modifier"))
        // The class file shows the compile finished despite the warning.
        assertTrue(File(withoutCompose.classes, "PlainKt.class").exists())
    }

    @Test
    fun `another Kotlin compiler is refused unless the check is suppressed`() {
        // The plugin compares this jar's compiler version with the version it requires.
        val otherCompiler = "target/kotlin-compiler-embeddable-1.9.22.jar"
        val refused = compile(otherCompiler = otherCompiler)
        assertContains(
            refused.messages,
            "error: [IBG] This version (1.9.23.0) of the IBG Compiler requires Kotlin version 1.9.23 but you appear to be using Kotlin version 1.9.22"
        )
        // The version mismatch is an error, so no classes are written.
        assertFalse(File(refused.classes, "ScreenKt.class").exists())

        // With the check suppressed, the other compiler runs the plugin and produces the same
        // tagged output.
        assertEquals(tagged, compile("compatibilityCheckSuppressionEnabled=true", otherCompiler = otherCompiler).run())
    }
}
