/*
 * Reads every class file in the jar that holds Modifier, plus two agent sensor classes, and runs
 * the configured Instrumentor over each one. Only classes that the Instrumentor changes are
 * inspected. For each call that touches an agent class, the target is resolved by walking class
 * headers up through superclasses and interfaces. A call counts as missing when no method is
 * found, or when its static flag does not match the call opcode. The missing set must be empty,
 * and the calls made into agent types must include a fixed list of entry points. So the test also
 * fails if the rewriting stops emitting one of them.
 */
package com.dynatrace.android.compose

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode
import java.io.File
import java.util.zip.ZipFile

/**
 * Runs the plugin's Compose rewriting (every Compose factory the plugin registers) over all classes
 * of the real Compose libraries and checks that each runtime method the rewritten code calls exists
 * here with the descriptor the plugin emits, and that each wrapper it stores in place of an argument
 * is of that argument's type.
 */
class RewrittenComposeLinksTest {

    /**
     * The same loader feeds ClassLoaderClassResolver and the header lookups, so the transform and
     * the checks see the same classes.
     */
    private val loader = javaClass.classLoader

    private val instrumentor = Instrumentor.Builder().setClassResolver(ClassLoaderClassResolver(loader))
        .setTransformerFactories(listOf(
            ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false),
            ComposePagerTransformFactory(true), ComposeUserInteractionTransformerFactory(),
            ComposeUserInteractionNewMethodsFactory(), ComposeUserInteractionModifiersFactory(),
            ComposePopupUserInteractionTransformFactory(), SessionReplayComposeTransformerFactory(),
            SessionReplayComposePopupTouchTransformFactory(),
        )).build()

    @Test
    fun everyRuntimeCallOfTheRewrittenComposeCodeLinks() {
        // The jar is located through Modifier's code source, so the scan covers whichever Compose
        // ui artifact is on the test classpath.
        val composeJar = File(Modifier::class.java.protectionDomain.codeSource.location.toURI())
        // The two sensor classes are loaded by resource name from the test classpath, and the !!
        // fails the test at once if either is absent.
        val classFiles = ZipFile(composeJar).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }
                .map { zip.getInputStream(it).readBytes() }.toList()
        } + listOf("com/dynatrace/agent/compose/userinteraction/sensor/DTBasicTextModifier",
            "com/dynatrace/agent/compose/userinteraction/sensor/DTFunctionNameModifier").map { bytes(it)!! }

        val called = sortedSetOf<String>()
        val missing = sortedSetOf<String>()
        for (classFile in classFiles) {
            val node = ClassNode().also { ClassReader(classFile).accept(it, 0) }
            // transform returning false means the class is left unchanged, and the class is then
            // skipped.
            if (!instrumentor.transform(node)) continue
            for (method in node.methods) {
                for (insn in method.instructions) {
                    // A call is checked when its owner is an agent type. Inside an agent class,
                    // every call is checked, so the sensor classes' own calls into Compose must
                    // link too.
                    if (insn !is MethodInsnNode || !insn.owner.startsWith("com/dynatrace/") && !node.name.startsWith("com/dynatrace/")) continue
                    val call = "${insn.owner}.${insn.name}${insn.desc}"
                    // Only calls into agent types feed called, which the final containsAll reads.
                    if (insn.owner.startsWith("com/dynatrace/")) called += call
                    val found = findMethod(insn.owner, insn.name, insn.desc)
                    // A static call to an instance method, or an instance call to a static one,
                    // would not link. So a flag mismatch counts as missing, just like an absent
                    // method.
                    if (found == null || (found and Opcodes.ACC_STATIC != 0) != (insn.opcode == Opcodes.INVOKESTATIC)) {
                        missing += call
                    }
                    // a wrapper put into an argument's slot must be of the argument's type
                    val store = insn.next as? VarInsnNode
                    // After NEW, DUP and the constructor call, the remaining reference is what
                    // ASTORE writes into the slot.
                    if (insn.name == "<init>" && store?.opcode == Opcodes.ASTORE) {
                        // A slot that is not a parameter, or that holds a primitive, gives null
                        // and is not checked.
                        val parameterType = parameterAt(method.access, method.desc, store.`var`)
                        if (parameterType != null && !isSubtype(insn.owner, parameterType)) missing += "$call as $parameterType"
                    }
                }
            }
        }
        // Comparing with an empty set makes a failure print every unresolved call.
        assertEquals(sortedSetOf<String>(), missing)
        val compose = "com/dynatrace/android/compose/"
        assertTrue(called.containsAll(listOf(
            "${compose}ToggleableComposeCallback_1_7.<init>(Lkotlin/jvm/functions/Function1;Z)V",
            "${compose}SliderComposeCallback.<init>(Lkotlin/jvm/functions/Function0;Ljava/lang/String;Z)V",
            "${compose}SwipeableComposeCallback.onPerformFling(Ljava/lang/Object;FZ)V",
            "${compose}PagerComposeCallback.onPagerComposed(Ljava/lang/Object;Ljava/lang/String;Z)V",
            "${compose}PagerComposeCallback.onPageSettled(Ljava/lang/Object;I)V",
            "com/dynatrace/agent/compose/userinteraction/sensor/DTBasicTextModifier.wrap" +
                "(Landroidx/compose/ui/Modifier;Ljava/lang/CharSequence;)Landroidx/compose/ui/Modifier;",
            "com/dynatrace/android/internal/api/compose/InstrumentorComposeApi.onComposePopupTouchEvent" +
                "(Landroid/view/View;Landroid/view/MotionEvent;)V",
        )))
    }

    private fun bytes(internalName: String) = loader.getResourceAsStream("$internalName.class")?.use { it.readBytes() }

    private fun header(internalName: String) = bytes(internalName)?.let { ClassNode().also { node -> ClassReader(it).accept(node, ClassReader.SKIP_CODE) } }

    /** The access flags of the method as the JVM resolves it (class, super classes, interfaces), null if none. */
    private fun findMethod(owner: String, name: String, desc: String): Int? {
        // A type whose class file the loader cannot find resolves to null, so calls on it count as
        // missing.
        val node = header(owner) ?: return null
        node.methods.firstOrNull { it.name == name && it.desc == desc }?.let { return it.access }
        // Constructors are not inherited, so only the owner itself is searched.
        if (name == "<init>") return null
        // The superclass is searched before the interfaces, which follow in declaration order, and
        // the first match wins.
        return (listOfNotNull(node.superName) + node.interfaces).firstNotNullOfOrNull { findMethod(it, name, desc) }
    }

    /**
     * Reflexive, and recursive over superclasses and interfaces. A type without a readable class
     * file is a subtype only of itself.
     */
    private fun isSubtype(type: String, of: String): Boolean =
        type == of || header(type)?.let { (listOfNotNull(it.superName) + it.interfaces).any { s -> isSubtype(s, of) } } == true

    private fun parameterAt(access: Int, desc: String, slot: Int): String? {
        // An instance method keeps this in slot 0, so its parameters start at slot 1.
        var next = if (access and Opcodes.ACC_STATIC != 0) 0 else 1
        for (type in Type.getArgumentTypes(desc)) {
            if (next == slot) return type.internalName.takeIf { type.sort == Type.OBJECT }
            // long and double take two slots. For a static method with descriptor
            // (JLjava/lang/Object;)V, the object sits in slot 2.
            next += type.size
        }
        return null
    }
}
