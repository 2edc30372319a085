/*
 * Checks the per-variant wiring without a real Android Gradle plugin. Dynamic proxies stand in for
 * androidComponents, Variant, Instrumentation and the ASM context types. setUp captures the
 * onVariants callback, creates one configuration named debugConfig and then applies
 * InstrumentationPlugin. Each test calls the captured callback with a proxy variant. Every
 * Instrumentation call is stored in the shared registered map, which the test then inspects. The
 * first test goes further: it fills real parameters through the registered function and runs the
 * class visitor factory on the compiled WebRequests class.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationContext;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.transformation.DynatraceAsmInstrumentationParameters;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kotlin.jvm.functions.Function1;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The per-variant wiring. A full Gradle run is not available, so the test plays the Android Gradle
 * plugin's part: it provides androidComponents, calls the onVariants callback with a variant and
 * runs the parameter function the plugin registered.
 */
public class InstrumentationPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;
    /**
     * Set only when the plugin calls onVariants on the fake androidComponents during setUp; until
     * then it is null.
     */
    private Action<Variant> onVariants;
    /**
     * Maps an Instrumentation method name to that call's argument array. A later call with the
     * same name overwrites the earlier entry.
     */
    private final Map<String, Object> registered = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Object methods are answered by the proxy itself: equals compares identity, hashCode uses
        // the identity hash, and toString returns the interface name. Every other call goes to
        // answer with the method name and its args, which is null for a method without parameters.
        // If answer returns null for a primitive return type, the proxy throws a
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> method.getDeclaringClass() == Object.class
                        ? (method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName())
                        : answer.apply(method.getName(), args));
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        // The limit 2000 is the only property set, and
        // registersClassVisitorFactoryWithAllParameters asserts it back.
        project.getExtensions().getExtraProperties().set("dynatrace.eventThrottlingLimit", "2000");
        project.getExtensions().add(AndroidComponentsExtension.class, "androidComponents",
                proxy(AndroidComponentsExtension.class, (name, args) -> {
                    switch (name) {
                        case "getPluginVersion":
                            return new AndroidPluginVersion(8, 7, 3);
                        case "onVariants":
                            // onVariants takes (selector, callback), so index 1 is the callback
                            // that the plugin wants run for each variant.
                            onVariants = (Action<Variant>) args[1];
                            return null;
                        default: // selector() and all()
                            // Every call on this selector proxy returns null.
                            return proxy(com.android.build.api.variant.VariantSelector.class, (n, a) -> null);
                    }
                }));
        // This plugin adds the DynatraceExtension that is looked up on the next line. The
        // configuration must be created after it and before InstrumentationPlugin is applied at
        // the end of setUp.
        project.getPluginManager().apply("com.dynatrace.instrumentation");
        DynatraceExtension extension = project.getExtensions().getByType(DynatraceExtension.class);
        extension.configurations(configs -> configs.create("debugConfig", config -> {
            // Matches the variant named "debug"; "release" matches no configuration, which the
            // rejection test relies on.
            config.variantFilter("debug");
            config.exclude(exclude -> exclude.packages("com.example.excluded"));
            config.autoStart(start -> {
                start.applicationId("app-id");
                start.beaconUrl("http://127.0.0.1:9999/mbeacon");
            });
        }));
        project.getPluginManager().apply(InstrumentationPlugin.class);
    }

    /**
     * Each variant gets a new Instrumentation proxy, but all of them write into the same
     * registered map. Any Variant method other than getName and getInstrumentation returns null.
     */
    private Variant variant(String variantName) {
        Object instrumentation = proxy(com.android.build.api.variant.Instrumentation.class,
                (name, args) -> {
                    registered.put(name, args);
                    return null;
                });
        return proxy(Variant.class, (name, args) ->
                name.equals("getName") ? variantName : name.equals("getInstrumentation") ? instrumentation : null);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void registersClassVisitorFactoryWithAllParameters() {
        onVariants.execute(variant("debug"));

        // Holds the three arguments of transformClassesWith: the factory class, the scope, and the
        // function that fills the parameters.
        Object[] transform = (Object[]) registered.get("transformClassesWith");
        assertSame(DynatraceClassVisitorFactory.class, transform[0]);
        assertSame(InstrumentationScope.ALL, transform[1]);
        assertSame(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES,
                ((Object[]) registered.get("setAsmFramesComputationMode"))[0]);

        // The ObjectFactory creates the parameters object with its Gradle properties. The plugin's
        // registered function then fills it, as the Android Gradle plugin would.
        DynatraceAsmInstrumentationParameters params =
                project.getObjects().newInstance(DynatraceAsmInstrumentationParameters.class);
        ((Function1<Object, ?>) transform[2]).invoke(params);
        assertEquals("debugConfig", params.getVariantConfiguration().get().getName());
        // Apart from the throttling limit from setUp, these are the values the plugin fills in
        // when the project sets no other property: PLAIN, false, 100, false, false and 60.
        assertEquals(InstrumentationFlavor.PLAIN, params.getInstrumentationFlavor().get());
        assertEquals(2000, (int) params.getEventThrottlingLimit().get());
        assertFalse(params.getEnableOfflineRecovery().get());
        assertFalse(params.getIsNewSecondaryServiceEnabled().get());
        assertEquals(100, (int) params.getReplaySyncImageKbThreshold().get());
        assertFalse(params.getIgnoreComposeGroupVersionMismatch().get());
        assertEquals(60, (int) params.getAppStartMaxFirstStageSeconds().get());

        // the factory as the Android Gradle plugin runs it with these parameters
        DynatraceClassVisitorFactory factory = new DynatraceClassVisitorFactory() {
            @Override
            public Property<DynatraceAsmInstrumentationParameters> getParameters() {
                // The filled parameters are wrapped in a Property, the form in which the factory
                // receives them.
                return project.getObjects().property(DynatraceAsmInstrumentationParameters.class).value(params);
            }

            @Override
            public InstrumentationContext getInstrumentationContext() {
                // Every InstrumentationContext method gets an Integer property holding
                // Opcodes.ASM9, which is the ASM API level handed to the visitors.
                return proxy(InstrumentationContext.class, (name, args) -> project.getObjects()
                        .property(Integer.class).value(Opcodes.ASM9));
            }
        };
        // Every ClassData method answers with this string, so it serves as the class name. A class
        // in com.example.excluded is rejected, and the app class is accepted.
        assertFalse(factory.isInstrumentable(proxy(ClassData.class, (name, args) -> "com.example.excluded.A")));
        assertTrue(factory.isInstrumentable(proxy(ClassData.class, (name, args) -> "com.example.app.WebRequests")));
        // COMPUTE_MAXS recomputes the stack and local sizes after calls are inserted. Frames are
        // not computed here, and the reader is run with flags 0.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(readClass("com/example/app/WebRequests.class")).accept(
                factory.createClassVisitor(proxy(ClassContext.class, (name, args) -> null), writer), 0);
        // ISO-8859-1 turns each byte into exactly one character, so the UTF-8 constant pool entry
        // for the Callback class can be searched as plain text.
        assertTrue(new String(writer.toByteArray(), StandardCharsets.ISO_8859_1)
                .contains("com/dynatrace/android/callback/Callback"));

        PrintVariantAffiliationTask task =
                (PrintVariantAffiliationTask) project.getTasks().getByName("printVariantAffiliation");
        // The task maps each variant name to an Optional holding the name of the configuration
        // that matched it.
        assertEquals(Optional.of("debugConfig"), task.getVariantMapping().get("debug"));
    }

    /**
     * Reads the compiled class from the test class path. A missing resource gives a null stream,
     * which makes readAllBytes throw a NullPointerException.
     */
    private static byte[] readClass(String resource) {
        try (InputStream in = InstrumentationPluginTest.class.getClassLoader().getResourceAsStream(resource)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void rejectsUnmatchedVariantAndInvalidConfiguration() {
        try {
            onVariants.execute(variant("release"));
            fail();
        } catch (GradleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("matches variant: 'release'"));
        }
        // The same extension is changed after setUp, and the debug call below then fails. So the
        // callback reads the configuration at the time it is called, not when the plugin was
        // applied.
        project.getExtensions().getByType(DynatraceExtension.class).getConfigurations()
                .getByName("debugConfig").autoStart(start -> start.applicationId(null));
        try {
            onVariants.execute(variant("debug"));
            fail();
        } catch (GradleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid configuration 'debugConfig'"));
        }
        // Both failures happened before the plugin made any Instrumentation call, so nothing was
        // recorded.
        assertTrue(registered.isEmpty());
    }
}
