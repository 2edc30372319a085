/*
 * Compiles an app fixture and reads app classes and agent configuration classes through one class
 * loader. It runs each of them through a single instrumentor built with the full set of
 * transformer factories, then writes the result with COMPUTE_MAXS and verifies it with ASM's
 * CheckClassAdapter against that loader. Every method or field instruction that targets another
 * class in the agent's packages is then resolved through class headers up the superclass and
 * interface chain, and its static flag is compared with the opcode. The collected calls must
 * include a fixed list of hook signatures. Finally, unhooked swaps each configuration method body
 * for a throwing marker and reports the methods whose marker survives the transform.
 */
package com.dynatrace.android.sessionreplay

import com.dynatrace.android.instrumentation.ClassLoaderClassResolver
import com.dynatrace.android.instrumentation.Instrumentor
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposeTransformFactory
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.UserInteractionTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.FullSessionReplayTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatListPopupWindowTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatPopupMenuTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayDialogTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayListPopupWindowTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNavDrawerTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNewSecondaryServiceTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupMenuTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupWindowTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.util.CheckClassAdapter
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLClassLoader
import java.nio.file.Files
import javax.tools.ToolProvider

/**
 * Runs the plugin's rewriting of app code (web requests, classic-view user actions and Session
 * Replay hooks, lifecycle, hybrid WebViews, location) over app classes (the plugin's own app
 * fixture, compiled here, and [com.example.app.AppScreen]) and its configuration rewriting over the
 * agent's configuration classes. The result must verify against the runtime classes, each runtime
 * method or field it uses must exist here as emitted, and each configuration getter must be hooked.
 */
class RewrittenAppLinksTest {

    /**
     * URLClassLoader asks its parent first, so classes on the test class path win over same-named
     * fixture classes. Bytes and headers for both app and runtime classes come through this
     * loader.
     */
    private val loader = URLClassLoader(arrayOf(pluginFixture().toURI().toURL()), javaClass.classLoader)

    /**
     * The main test and unhooked share this one instrumentor, so the configuration probe sees the
     * same factories, including the configuration transformer whose preset enables session replay.
     * The resolver uses the same loader for type hierarchy lookups.
     */
    private val instrumentor = Instrumentor.Builder().setClassResolver(ClassLoaderClassResolver(loader))
        .setTransformerFactories(listOf(
            UserActionTransformerFactory(UserActionTransformerFactory.Sensors.Builder().withOnClickListener(true)
                .withOnItemClickListener(true).withOnItemSelectedListener(true).withOnMenuItemClickListener(true)
                .withOnPageChangeListener(true).withOnRefreshListener(true).withOnOptionsItemSelected(true).build()),
            ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false),
            UserInteractionTransformerFactory(), SessionReplayNewSecondaryServiceTransformerFactory(),
            FullSessionReplayTransformerFactory(), HttpUrlConnectionTransformerFactory(), OkHttpTransformerFactory(),
            HttpClientTransformerFactory(), LifecycleTransformerFactory(), HybridAppTransformerFactory(),
            LocationTransformerFactory(),
            AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration("app-id", "https://127.0.0.1/mbeacon", true),
                PresetConfiguration.Builder().withSessionReplayEnabled(true).build()),
            ServiceInitializationTransformerFactory(), SessionReplayWebViewTransformerFactory(),
            SessionReplayScrollTransformerFactory(), SessionReplayTableReloadTransformerFactory(),
            SessionReplayDialogTransformerFactory(), SessionReplayPopupWindowTransformerFactory(),
            SessionReplayPopupMenuTransformerFactory(), SessionReplayListPopupWindowTransformerFactory(),
            SessionReplayAppCompatPopupMenuTransformerFactory(), SessionReplayAppCompatListPopupWindowTransformerFactory(),
            SessionReplayFragmentTransformerFactory(), SessionReplayCompoundButtonTransformerFactory(),
            SessionReplayNavDrawerTransformerFactory(),
        )).build()

    @Test
    fun everyRuntimeCallOfTheRewrittenAppLinks() {
        // These are internal names with slashes, the form that ClassReader resources and
        // instruction owners both use.
        val conf = "com/dynatrace/android/agent/conf/"
        // Nested classes are listed separately because each is its own class file; Views\$Screen
        // is read from Views$Screen.class.
        val classes = listOf("com/example/app/Views", "com/example/app/Views\$Screen", "com/example/app/WebRequests",
            "com/example/app/AppScreen", "com/example/app/AppScreen\$Pages",
            "${conf}ConfigurationPreset", "${conf}ConfigurationFactory", "${conf}ComposeDependencyChecker")
        // Sorted sets make the failure message deterministic and merge duplicate references that
        // come from several classes.
        val called = sortedSetOf<String>()
        val missing = sortedSetOf<String>()
        for (name in classes) {
            // Flags 0 skips nothing, so the transformers see full method bodies with their debug
            // info and frames.
            val node = ClassNode().also { ClassReader(bytes(name)).accept(it, 0) }
            // The tree is transformed in place, so node afterwards holds the rewritten
            // instructions that the loop below scans.
            instrumentor.transform(node)
            // COMPUTE_MAXS recomputes max stack and locals after the inserted code. Frames are not
            // recomputed, so ClassWriter never has to load classes to find common superclasses.
            val rewritten = ClassWriter(ClassWriter.COMPUTE_MAXS).also { node.accept(it) }.toByteArray()
            val verifier = StringWriter()
            // verify runs ASM's data-flow analysis using the loader for type checks; with dump
            // false, only failing methods are printed into the writer.
            CheckClassAdapter.verify(ClassReader(rewritten), loader, false, PrintWriter(verifier))
            // An empty report means every method passed; the class name serves as the assertion
            // message.
            assertEquals(name, "", verifier.toString())
            // The scan runs over the already transformed node, so instructions added by the
            // transformers are checked alongside the app's own.
            for (insn in node.methods.flatMap { it.instructions }) {
                // Methods are keyed as name+descriptor and fields as name:descriptor, the same
                // keys findMember builds. static is true for INVOKESTATIC, GETSTATIC and
                // PUTSTATIC, and any other instruction kind is skipped through the continue inside
                // the when.
                val (owner, member, static) = when (insn) {
                    is MethodInsnNode -> Triple(insn.owner, insn.name + insn.desc, insn.opcode == Opcodes.INVOKESTATIC)
                    is FieldInsnNode -> Triple(insn.owner, insn.name + ":" + insn.desc, insn.opcode == Opcodes.GETSTATIC || insn.opcode == Opcodes.PUTSTATIC)
                    else -> continue
                }
                // Only references into the agent's packages are checked. References to the class
                // itself are skipped, since they resolve inside the class just rewritten; this
                // matters for the configuration classes, which live in those packages.
                if (!owner.startsWith("com/dynatrace/") || owner == node.name) continue
                called += "$owner.$member"
                // Looks the member up on the owner and its supertypes; null means either no class
                // header was found or nothing matched anywhere.
                val access = findMember(owner, member)
                // A mismatch between ACC_STATIC and the opcode also counts as missing, for example
                // an INVOKESTATIC aimed at an instance method. The infix and binds tighter than
                // !=, so the flag is masked before the comparison.
                if (access == null || (access and Opcodes.ACC_STATIC != 0) != static) missing += "$owner.$member"
            }
        }
        // Comparing against an empty set makes a failure list every unresolved reference at once.
        assertEquals(sortedSetOf<String>(), missing)
        // Each prefix ends in a dot, so an expected entry reads owner.name+descriptor exactly like
        // the entries in called.
        val api = "com/dynatrace/android/internal/api/InstrumentorApi."
        val popup = "com/dynatrace/android/internal/api/popup/callback/PopupCallback."
        val callback = "com/dynatrace/android/callback/Callback."
        val recyclerView = "com/dynatrace/android/internal/api/recyclerview/callback/RecyclerViewCallback."
        val scrollView = "com/dynatrace/android/internal/api/nestedscrollview/callback/NestedScrollViewCallback."
        // containsAll rather than equality: other calls may appear, but each listed hook must be
        // emitted at least once across all the classes. Nested type names use \$ as they do in
        // descriptors.
        assertTrue(called.toString(), called.containsAll(listOf(
            "${callback}newInstance(Lokhttp3/OkHttpClient\$Builder;)V",
            "${callback}newInstance(Lorg/apache/http/impl/client/DefaultHttpClient;)V",
            "${callback}onItemClick_ENTER(Landroid/view/View;I)V", "${callback}onItemSelected_ENTER(Landroid/view/View;I)V",
            "${callback}onMenuItemClick_ENTER(Landroid/view/MenuItem;)V", "${callback}onPageSelected_ENTER(I)V",
            "${callback}onOptionsItemSelected_ENTER(Landroid/view/MenuItem;)V",
            "${popup}onAppCompatPopupMenuShow(Landroidx/appcompat/widget/PopupMenu;)V",
            "${popup}onAppCompatPopupMenuDismiss(Landroidx/appcompat/widget/PopupMenu;)V",
            "${popup}onAppCompatListPopupWindowShow(Landroidx/appcompat/widget/ListPopupWindow;)V",
            "${popup}onAppCompatListPopupWindowDismiss(Landroidx/appcompat/widget/ListPopupWindow;)V",
            "${api}onPopupMenuShow(Landroid/widget/PopupMenu;)V", "${api}onListPopupWindowDismiss(Landroid/widget/ListPopupWindow;)V",
            "${api}onNavigationDrawerOpened(Landroid/view/View;)V", "${api}onNavigationDrawerClosed(Landroid/view/View;)V",
            "${recyclerView}addOnScrollListener(Landroidx/recyclerview/widget/RecyclerView;)V",
            "${recyclerView}setAdapter(Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView\$Adapter;)V",
            "${scrollView}setupOverscrollDetection(Landroidx/core/widget/NestedScrollView;)V",
        )))

        // each getter of the agent's configuration classes is one the plugin sets
        assertEquals(listOf<String>(), unhooked("${conf}ConfigurationPreset"))
        // getConfiguration is the one method expected to keep its marker; every non-constructor
        // method of the other two configuration classes must be rewritten.
        assertEquals(listOf("getConfiguration"), unhooked("${conf}ConfigurationFactory"))
        assertEquals(listOf<String>(), unhooked("${conf}ComposeDependencyChecker"))
    }

    /** The methods (but constructors) of the class that keep a marker body put in before rewriting. */
    private fun unhooked(name: String): List<String> {
        // The class is read fresh from the loader, independent of the node transformed in the main
        // test.
        val probe = ClassNode().also { ClassReader(bytes(name)).accept(it, 0) }
        // Skips <init> and <clinit>, the only method names that start with '<'.
        val methods = probe.methods.filter { !it.name.startsWith("<") }
        for (method in methods) {
            // Each body becomes just ACONST_NULL then ATHROW, a valid two-instruction body. A
            // method counts as hooked only if the transform leaves a last instruction other than
            // ATHROW.
            method.instructions.clear()
            // Handlers and local-variable entries would point at the labels just cleared, so they
            // are removed too.
            method.tryCatchBlocks.clear()
            method.localVariables = null
            method.instructions.add(InsnNode(Opcodes.ACONST_NULL))
            method.instructions.add(InsnNode(Opcodes.ATHROW))
        }
        // The same instrumentor as the main test, so its configuration transformer decides which
        // bodies get replaced.
        instrumentor.transform(probe)
        // Matching against the original names leaves out methods the transform adds under new
        // names; overloads are matched by name alone. An empty instruction list gives a null last
        // opcode and so counts as hooked.
        return probe.methods
            .filter { method -> methods.any { it.name == method.name } && method.instructions.last?.opcode == Opcodes.ATHROW }
            .map { it.name }
    }

    /**
     * Returns null when the loader has no such resource, and use closes the stream after reading.
     */
    private fun bytes(internalName: String) = loader.getResourceAsStream("$internalName.class")?.use { it.readBytes() }

    /**
     * SKIP_CODE parses only the class structure: access flags, superclass, interfaces, fields and
     * method signatures.
     */
    private fun header(internalName: String) =
        bytes(internalName)?.let { ClassNode().also { node -> ClassReader(it).accept(node, ClassReader.SKIP_CODE) } }

    /** The access flags of the method (name+desc) or field (name:desc) as the JVM resolves it, null if none. */
    private fun findMember(owner: String, member: String): Int? {
        // An owner whose class file cannot be found yields null, which the caller reports as
        // missing.
        val node = header(owner) ?: return null
        // Declared methods are checked first by exact name+descriptor, then declared fields.
        node.methods.firstOrNull { it.name + it.desc == member }?.let { return it.access }
        node.fields.firstOrNull { it.name + ":" + it.desc == member }?.let { return it.access }
        // Constructors are not inherited, so the search for them stops at the owner.
        if (member.startsWith("<init>")) return null
        // Otherwise the search recurses depth-first through the superclass and then each
        // interface, returning the first hit; a null superName ends that branch.
        return (listOfNotNull(node.superName) + node.interfaces).firstNotNullOfOrNull { findMember(it, member) }
    }

    /** The plugin's app fixture, compiled from its sources against this module's test class path. */
    private fun pluginFixture(): File {
        // Makes a fresh temporary directory per test instance, and JUnit creates one instance per
        // test method.
        val out = Files.createTempDirectory("app-fixture").toFile().apply { deleteOnExit() }
        // The path is resolved against the working directory; !! throws if the directory cannot be
        // listed.
        val sources = File("../plugin/src/test/java/com/example/app").listFiles()!!.map { it.path }
        // Prefers surefire's property when it is set, otherwise the JVM's class path, so the
        // fixture compiles against the jars the test itself loads.
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        // Null streams make javac use the standard streams, so diagnostics go to stderr; -nowarn
        // leaves out warnings.
        val result = ToolProvider.getSystemJavaCompiler()
            .run(null, null, null, *(listOf("-nowarn", "-cp", classPath, "-d", out.path) + sources).toTypedArray())
        // A non-zero exit code means compilation failed, and the test stops here.
        assertEquals(0, result)
        return out
    }
}
