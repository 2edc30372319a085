/*
 * Tests the module plugin by applying it by id to fresh ProjectBuilder projects, each in its own
 * temporary folder. The first test checks the extension, the task and the parsed Gradle properties
 * the plugin yields. The second test checks three ways applying can fail: a project without the
 * Android application plugin, bad property values, and a second copy of the plugin on the class
 * path. Failures are matched on the text collected by messages over the whole cause chain, so it
 * does not matter at which level the plugin's own message ends up.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.dsl.DynatraceExtension;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies the module plugin to a ProjectBuilder project with the real Android Gradle plugin.
 */
public class DynatraceModulePluginTest {

    private static final String MODULE_PLUGIN = "com.dynatrace.instrumentation.module";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Android application plugin goes on first; rejectsWhatItChecks shows that the module
     * plugin refuses a project without it.
     */
    private Project androidApp() throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        project.getPluginManager().apply("com.android.application");
        return project;
    }

    /** The messages of the exception and its causes (Gradle wraps what a plugin throws). */
    private static String messages(Throwable t) {
        StringBuilder text = new StringBuilder();
        // Walks getCause() until it returns null, one line per level; a level whose message is
        // null adds the text "null".
        for (; t != null; t = t.getCause()) {
            text.append(t.getMessage()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void createsExtensionAndTaskAndReadsProperties() throws Exception {
        Project project = androidApp();
        // Extra properties are set before apply because applying already validates them, as the
        // rejection cases show. Both are given as strings: "flutter" ends up as the enum FLUTTER,
        // and "2500" as the int 2500.
        project.getExtensions().getExtraProperties().set("dynatrace.instrumentationFlavor", "flutter");
        project.getExtensions().getExtraProperties().set("dynatrace.eventThrottlingLimit", "2500");
        project.getPluginManager().apply(MODULE_PLUGIN);

        assertTrue(project.getExtensions().getByName("dynatrace") instanceof DynatraceExtension);
        assertNotNull(project.getTasks().findByName("printVariantAffiliation"));
        // A separate PropertyFactory reads the same extra properties again, so its result shows
        // what the plugin parsed from them.
        DynatraceGradleProperties properties =
                new DynatraceGradleProperties.PropertyFactory().fromProject(project).build();
        assertEquals(InstrumentationFlavor.FLUTTER, properties.getInstrumentationFlavor());
        assertEquals(2500, properties.eventThrottlingLimit());
    }

    @Test
    public void rejectsWhatItChecks() throws Exception {
        // no Android plugin
        Project plain = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        try {
            plain.getPluginManager().apply(MODULE_PLUGIN);
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it and hide a plugin that was wrongly accepted.
            fail();
        } catch (RuntimeException e) {
            assertTrue(messages(e), messages(e).contains("can only be applied to Android application"));
        }

        // properties out of range or of unknown value
        for (String[] property : new String[][]{{"dynatrace.eventThrottlingLimit", "999"},
                {"dynatrace.appStartMaxFirstStageSeconds", "x"}, {"dynatrace.instrumentationFlavor", "cobol"}}) {
            // Each case gets a new project, so only one bad property is set at a time. The
            // expected message quotes the property's name, for example
            // 'dynatrace.instrumentationFlavor' for the value "cobol".
            Project project = androidApp();
            project.getExtensions().getExtraProperties().set(property[0], property[1]);
            try {
                project.getPluginManager().apply(MODULE_PLUGIN);
                // Passing the property name to fail reports which value was accepted when it
                // should have been rejected.
                fail(property[0]);
            } catch (RuntimeException e) {
                assertTrue(messages(e), messages(e).contains("'" + property[0] + "'"));
            }
        }

        // another copy of the plugin on the build script class path: Gradle applies a plugin
        // with its class loader as context class loader, so load the plugin from one that also
        // holds an old copy
        File oldPlugin = tmp.newFolder();
        // Only a plugin descriptor for the id com.dynatrace.instrumentation is written, naming
        // old.Plugin as its class. No class file is created for old.Plugin.
        File descriptor = new File(oldPlugin, "META-INF/gradle-plugins/com.dynatrace.instrumentation.properties");
        descriptor.getParentFile().mkdirs();
        Files.write(descriptor.toPath(), "implementation-class=old.Plugin".getBytes());
        // This is the location (directory or jar) from which the test's own copy of the plugin
        // classes was loaded.
        URL plugin = DynatraceModulePlugin.class.getProtectionDomain().getCodeSource().getLocation();
        // The plugin's location comes before the folder with the old descriptor. The test's class
        // loader is the parent, so Gradle and JUnit classes still come from there.
        ClassLoader buildScript = new URLClassLoader(new URL[]{plugin, oldPlugin.toURI().toURL()},
                getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Child-first only for com.dynatrace.tools.android.: those classes are defined by
                // this loader, so the plugin's class loader is this one and it can see the old
                // descriptor. All other names go to the parent. The lock together with
                // findLoadedClass keeps a class from being defined twice, which would cause a
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : name.startsWith("com.dynatrace.tools.android.")
                            ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        try {
            // The plugin is applied by class rather than by id. asSubclass works because Plugin
            // itself is loaded through the parent, so both sides share one Plugin interface.
            androidApp().getPluginManager().apply(
                    buildScript.loadClass(DynatraceModulePlugin.class.getName()).asSubclass(Plugin.class));
            fail();
        } catch (RuntimeException e) {
            assertTrue(messages(e), messages(e).contains("older version"));
        }
    }
}
