/*
 * Transforms every class of the Compose ui jar with the plugin's Compose transformer factories and
 * collects each call the transformed code makes into a com/dynatrace/ class that cannot be
 * resolved here. The instrumentor resolves classes through compose14Only, while links() reads
 * classes from the full test loader, so the check runs against the runtime classes on this class
 * path. The test passes only when the set of unresolved calls stays empty; being sorted, a failure
 * lists each missing owner, name and descriptor once.
 */
package com.dynatrace.android.internal.api.compose14

import androidx.compose.ui.Modifier
import com.dynatrace.android.instrumentation.ClassLoaderClassResolver
import com.dynatrace.android.instrumentation.Instrumentor
import com.dynatrace.android.instrumentation.transform.factory.ComposePagerTransformFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposePopupUserInteractionTransformFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposeTransformFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionModifiersFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionNewMethodsFactory
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionTransformerFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposePopupTouchTransformFactory
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposeTransformerFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File
import java.util.zip.ZipFile

/**
 * Runs the plugin's Compose rewriting over the Compose 1.4 classes, with no Compose 1.7 on the class path, so
 * that the plugin picks the 1.4 generation as for an app on Compose 1.4, and checks that every runtime method
 * the rewritten code calls exists here.
 */
class RewrittenCompose14LinksTest {

    /**
     * The test's own loader; links() looks up call targets through it directly.
     */
    private val loader = javaClass.classLoader

    /** The material 1.7.6 classes are here to compile against only; the app has Compose 1.4 alone. */
    private val compose14Only = object : ClassLoader(loader) {
        // Returns null for any resource whose URL path contains /material.jar!, so those classes
        // are not found through this loader; every other resource comes from the test's loader.
        override fun getResourceAsStream(name: String) =
            loader.getResource(name)?.takeUnless { it.path.contains("/material.jar!") }?.openStream()
    }

    @Test
    fun everyRuntimeCallOfTheRewrittenCompose14CodeLinks() {
        // One instrumentor runs the eight factories together, with all sensors of
        // ComposeTransformFactory activated.
        val instrumentor = Instrumentor.Builder().setClassResolver(ClassLoaderClassResolver(compose14Only))
            .setTransformerFactories(listOf(
                ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false),
                ComposePagerTransformFactory(true), ComposeUserInteractionTransformerFactory(),
                ComposeUserInteractionNewMethodsFactory(), ComposeUserInteractionModifiersFactory(),
                ComposePopupUserInteractionTransformFactory(), SessionReplayComposeTransformerFactory(),
                SessionReplayComposePopupTouchTransformFactory(),
            )).build()
        val missing = sortedSetOf<String>()
        // The jar that holds Modifier is the Compose ui artifact; each .class entry in it is read
        // into a tree and handed to the instrumentor.
        ZipFile(File(Modifier::class.java.protectionDomain.codeSource.location.toURI())).use { zip ->
            for (entry in zip.entries().asSequence().filter { it.name.endsWith(".class") }) {
                val node = ClassNode().also { ClassReader(zip.getInputStream(entry).readBytes()).accept(it, 0) }
                // A class is checked only when transform returns true for it.
                if (!instrumentor.transform(node)) continue
                for (insn in node.methods.flatMap { it.instructions }) {
                    // Only method instructions whose owner starts with com/dynatrace/ are looked
                    // up; calls into other libraries are not checked.
                    if (insn is MethodInsnNode && insn.owner.startsWith("com/dynatrace/") && !links(insn.owner, insn.name, insn.desc)) {
                        missing += "${insn.owner}.${insn.name}${insn.desc}"
                    }
                }
            }
        }
        // Comparing with an empty set makes a failure print the collected calls.
        assertEquals(sortedSetOf<String>(), missing)
    }

    /** Whether the method resolves in the class, its super classes or interfaces. */
    private fun links(owner: String, name: String, desc: String): Boolean {
        // An owner class missing from the class path makes the call unresolved.
        val bytes = loader.getResourceAsStream("$owner.class")?.use { it.readBytes() } ?: return false
        // SKIP_CODE suffices because only method names and descriptors are compared.
        val node = ClassNode().also { ClassReader(bytes).accept(it, ClassReader.SKIP_CODE) }
        // Constructors are searched only in the owner, as they are not inherited; other methods
        // are searched recursively through the super class and every interface, e.g. a call on a
        // class to a method declared only in an interface it implements resolves via the
        // interfaces list.
        return node.methods.any { it.name == name && it.desc == desc } || name != "<init>" &&
            (listOfNotNull(node.superName) + node.interfaces).any { links(it, name, desc) }
    }
}
