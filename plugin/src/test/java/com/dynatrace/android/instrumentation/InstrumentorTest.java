/*
 * Builds an Instrumentor from a class-loader resolver and one transformer factory, then pushes a
 * compiled test class through ClassVisitorWrapper into a frame-computing ClassWriter. Each result
 * is checked in up to three ways: ASM's CheckClassAdapter verification must print nothing, the
 * list of calls outside java.lang and java.io in a named method must match exactly, and, where the
 * rewritten class can run here, it is defined in a child class loader and invoked. All helpers
 * share LOADER for reading class files, resolving super types, verifying and defining.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.compose.foundation.layout.LayoutOrientation;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionNewMethodsFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserInteractionTransformerFactory;
import com.dynatrace.tools.android.transformation.ClassVisitorWrapper;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Runs the instrumentor with the plugin's transformer factories over compiled classes, checks the
 * output with ASM's verifier and, where the targets exist here, runs it.
 */
public class InstrumentorTest {

    /**
     * Internal name of the runtime callback class whose static methods the rewritten web request
     * code calls.
     */
    private static final String CALLBACK = "com/dynatrace/android/callback/Callback";
    /**
     * The test class path: source of the class files, of hierarchy data for resolver and verifier,
     * and parent of every loader made by define.
     */
    private static final ClassLoader LOADER = InstrumentorTest.class.getClassLoader();

    @Test
    public void webRequestCallsGoThroughCallback() throws Exception {
        // The method-level filter names the method excluded, so its calls must come through
        // unchanged while request and create in the same class are rewritten.
        Instrumentor instrumentor = instrumentor(new ExclusionManager(new ArrayList<>(),
                List.of(new MethodLevelFilter(".*\\.WebRequests", "excluded", ".*"))),
                new HttpUrlConnectionTransformerFactory());

        byte[] app = transform(instrumentor, "com.example.app.WebRequests");
        byte[] connection = transform(instrumentor, "com.example.app.WebRequests$Connection");

        assertEquals("", verify(app));
        assertEquals("", verify(connection));
        // In request, URL.openConnection stays and is followed by the callback's openConnection,
        // and each later connection call appears only as its callback counterpart; in create,
        // constructing the subclass is followed by Callback.newInstance.
        assertEquals(List.of("java/net/URL.openConnection", CALLBACK + ".openConnection", CALLBACK + ".connect",
                CALLBACK + ".getResponseCode", CALLBACK + ".getInputStream"), netCalls(app, "request"));
        assertEquals(List.of("com/example/app/WebRequests$Connection.<init>", CALLBACK + ".newInstance"),
                netCalls(app, "create"));
        // the user's exclusion, the connection's own super calls and the runtime stay untouched
        assertEquals(List.of("java/net/URL.openConnection", "java/net/HttpURLConnection.getResponseCode"),
                netCalls(app, "excluded"));
        // Inside the HttpURLConnection subclass itself, the super constructor and super
        // getResponseCode calls remain direct calls.
        assertEquals(List.of("java/net/HttpURLConnection.<init>"), netCalls(connection, "<init>"));
        assertEquals(List.of("java/net/HttpURLConnection.getResponseCode"), netCalls(connection, "getResponseCode"));
        // The callback class is reported as not instrumentable, so the runtime itself is left as
        // it is.
        assertFalse(instrumentor.isInstrumentable("com.dynatrace.android.callback.Callback"));
    }

    @Test
    public void missingMandatoryMethodIsCreated() throws Exception {
        // The fixture has no toString; the factory must add one that appends the captured
        // orientation to Object's default text.
        String name = "androidx.compose.foundation.layout.RowColumnImplKt$rowColumnMeasurePolicy$1";
        byte[] policyClass = transform(instrumentor(null, new ComposeUserInteractionNewMethodsFactory()), name);

        assertEquals("", verify(policyClass));
        Object policy = define(name, policyClass).getConstructor(LayoutOrientation.class)
                .newInstance(LayoutOrientation.Vertical);
        // For an instance whose hashCode is 0x1a2b the expected text ends in $1@1a2b orientation =
        // Vertical, that is the class name and hex hash as Object.toString gives them plus the
        // $orientation field.
        assertTrue(policy.toString(), policy.toString().endsWith(
                "$1@" + Integer.toHexString(policy.hashCode()) + " orientation = Vertical"));
    }

    @Test
    public void replacedBodyOfMandatoryRuntimeClass() throws Exception {
        // The fixture reads a system property the test never sets, so its own body returns false;
        // a true result proves the body was replaced.
        String name = "com.dynatrace.android.agent.conf.ConfigurationFactory";
        Instrumentor instrumentor = instrumentor(null, new UserInteractionTransformerFactory());
        byte[] factoryClass = transform(instrumentor, name);

        assertTrue(instrumentor.isInstrumentable(name));
        assertEquals("", verify(factoryClass));
        assertEquals(true, define(name, factoryClass).getMethod("isUserInteractionEnabled").invoke(null));
    }

    /**
     * A null exclusion manager leaves the builder's default in place; in every case only the one
     * given factory is active.
     */
    private static Instrumentor instrumentor(ExclusionManager exclusionManager, TransformerFactory factory)
            throws Exception {
        Instrumentor.Builder builder = new Instrumentor.Builder()
                .setClassResolver(new ClassLoaderClassResolver(LOADER))
                .setTransformerFactories(List.of(factory));
        if (exclusionManager != null) {
            builder.setExclusionManager(exclusionManager);
        }
        return builder.build();
    }

    /**
     * Rewrites the class with the class visitor the plugin's factory returns, then computes frames as
     * the Android Gradle plugin does.
     */
    private static byte[] transform(Instrumentor instrumentor, String className) throws Exception {
        // COMPUTE_FRAMES makes the writer drop the frames it is fed and compute new ones, so the
        // inserted instructions get valid stack map frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            // The wrapper buffers the whole class in a ClassNode and only at visitEnd hands the
            // transformed tree on to the writer.
            new ClassReader(in).accept(new ClassVisitorWrapper(Opcodes.ASM9, writer, instrumentor), 0);
        }
        return writer.toByteArray();
    }

    private static String verify(byte[] classFile) {
        StringWriter out = new StringWriter();
        // With printResults false the writer receives only problems, so an empty string means
        // every method verified.
        CheckClassAdapter.verify(new ClassReader(classFile), LOADER, false, new PrintWriter(out));
        return out.toString();
    }

    /**
     * The calls of the method other than to java.lang and java.io, as owner.name.
     */
    private static List<String> netCalls(byte[] classFile, String methodName) {
        ClassNode classNode = new ClassNode();
        new ClassReader(classFile).accept(classNode, 0);
        List<String> calls = new ArrayList<>();
        for (MethodNode method : classNode.methods) {
            // Every method with that name is scanned in class file order, so overloads append
            // their calls one after another.
            if (!method.name.equals(methodName)) {
                continue;
            }
            for (AbstractInsnNode node : method.instructions) {
                if (node instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) node;
                    // Skipping java.lang and java.io owners leaves just the network and callback
                    // calls the assertions list.
                    if (!call.owner.startsWith("java/lang/") && !call.owner.startsWith("java/io/")) {
                        calls.add(call.owner + "." + call.name);
                    }
                }
            }
        }
        return calls;
    }

    private static Class<?> define(String name, byte[] classFile) throws Exception {
        // A throwaway child loader defines the rewritten bytes for that one name and delegates
        // every other class to LOADER, so the unmodified fixture on LOADER is shadowed only inside
        // this loader.
        return new ClassLoader(LOADER) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? defineClass(name, classFile, 0, classFile.length)
                        : super.loadClass(className, resolve);
            }
        }.loadClass(name);
    }
}
