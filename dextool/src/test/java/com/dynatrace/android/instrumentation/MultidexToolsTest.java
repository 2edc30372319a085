/*
 * Builds sample APKs with Samples.apk from the sample DEX files and runs the APK-level tools on
 * them: the manifest editor, the keep-set resolver with the main-dex classifier, the preprocessing
 * run of MultidexTools, and the manifest parser on a hand-written decoded folder. The split tests
 * pass their options in a properties file given with -prop; the produced APK's DEX entries are
 * copied out, checked with dexdump and compared by class set.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.android.instrumentation.multidex.DexClassInfo;
import com.dynatrace.android.instrumentation.multidex.DexIndex;
import com.dynatrace.android.instrumentation.multidex.MainDexClassifier;
import com.dynatrace.android.instrumentation.multidex.ManifestParser;
import com.dynatrace.android.instrumentation.multidex.MultidexKeepResolver;
import com.dynatrace.android.instrumentation.multidex.MultidexTools;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * The APK jobs: decoding and editing the manifest (ApkManifestEditor), the main-dex keep rules and
 * the multidex split of MultidexTools, run as the child process it starts itself.
 */
public class MultidexToolsTest {

    @Test
    public void editorDecodesApkAndUpdatesManifest() throws Exception {
        // The anonymous subclass fills the two hooks: the application class gets "Wrapper"
        // appended and the INTERNET permission is requested as extra.
        ApkManifestEditor editor = new ApkManifestEditor(Samples.apk("editor", Samples.dex()).getPath()) {
            @Override
            protected String transformApplClass(String applClass) {
                return applClass + "Wrapper";
            }

            @Override
            protected String[] getExtraPermissions() {
                return new String[] {"android.permission.INTERNET"};
            }
        };
        // These values are available right after construction, before updateManifest, and so is
        // the backup of the main DEX.
        assertEquals(21, editor.getMinSdkVersion());
        assertEquals(28, editor.getTargetSdkVersion());
        assertEquals("Sample", editor.getApplName());
        assertEquals("res/drawable/icon.png", editor.getApplIcon());
        assertTrue(new File(editor.getBackupMainDexFileName()).isFile());

        // After updateManifest the application class carries the transformed name, e.g.
        // com.example.App becomes com.example.AppWrapper, while the activity keeps its relative
        // name .Main.
        editor.updateManifest();
        assertEquals("com.example", editor.getPackageName());
        assertEquals("com.example.AppWrapper", editor.getApplClass());
        assertEquals(Arrays.asList(".Main"), editor.getActivityClasses());
        // The manifest written to the work folder must contain both the new application name and
        // the added permission.
        String manifest = new String(Files.readAllBytes(new File(editor.getWorkFolder(), "AndroidManifest.xml").toPath()));
        assertTrue(manifest, manifest.contains("android:name=\"com.example.AppWrapper\""));
        assertTrue(manifest, manifest.contains("uses-permission android:name=\"android.permission.INTERNET\""));
    }

    @Test
    public void keepSetFollowsAttachBaseContextAndLimitsTheSplit() throws Exception {
        DexIndex index = DexIndex.parse(Samples.dex());
        // Starting from the application class with both sets empty, the keep set also takes in
        // Helper and Worker, which the application class leads to.
        Set<DexClassInfo> keep = new MultidexKeepResolver(index).computeKeepSet("Lcom/example/App;",
            Collections.<String>emptySet(), Collections.<String>emptySet());
        Set<String> names = new HashSet<String>();
        for (DexClassInfo c : keep) {
            names.add(c.getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Lcom/example/App;", "Lcom/example/Helper;", "Lcom/example/Worker;")), names);
        try {
            // A limit of 3 is too small for this keep set, so countMainDexClasses must throw
            // DexMergeSkipException.
            new MainDexClassifier(index).countMainDexClasses(keep, 3);
            fail("keep set fitted into 3 methods");
        } catch (DexMergeSkipException expected) {
        }
    }

    @Test
    public void splitPutsKeptClassesIntoThePrimaryDex() throws Exception {
        File apk = Samples.apk("app", Samples.dex(), Samples.extraDex());
        File keepFile = new File(Samples.DIR, "keep.txt");
        // The keep file lists classes as class file paths.
        Files.write(keepFile.toPath(), "com/example/Hello.class\n".getBytes());
        File props = new File(Samples.DIR, "app.properties");
        // DTXPrimaryDexLimit caps the primary DEX, DTXMultiDexKeep names a class in dotted form
        // and DTXMultiDexKeepFile points at the keep file; backslashes are turned into slashes
        // because a properties file reads a backslash as an escape.
        Files.write(props.toPath(), ("DTXPrimaryDexLimit=24\nDTXMultiDexKeep=com.example.Other\nDTXMultiDexKeepFile="
            + keepFile.getPath().replace('\\', '/') + "\n").getBytes());
        String[] args = {apk.getPath(), "-prop", props.getPath()};

        // the second run finds the first run's split parts in the work folder
        for (int run = 0; run < 2; run++) {
            // Returns the produced APK, which must exist on both runs.
            File out = MultidexTools.runPreprocessProcess(args);
            assertNotNull(out);
            TreeMap<String, Set<String>> dexes = new TreeMap<String, Set<String>>();
            try (ZipFile zip = new ZipFile(out)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().endsWith(".dex")) {
                        File dex = new File(Samples.DIR, "out-" + e.getName());
                        try (InputStream in = zip.getInputStream(e)) {
                            // Each DEX entry is copied out so dexdump and Samples.opcodes can read
                            // it as a file; REPLACE_EXISTING lets the second run overwrite the
                            // first run's copies.
                            Files.copy(in, dex.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                        DexTools.runDexdumpTest(dex.getPath());
                        dexes.put(e.getName(), Samples.opcodes(dex).keySet());
                    }
                }
            }
            // Exactly three DEX files are expected, with the same content on both runs.
            assertEquals(dexes.toString(), Arrays.asList("classes.dex", "classes2.dex", "classes3.dex"), Arrays.asList(dexes.keySet().toArray()));
            // The primary DEX must hold the application class with its keep set, Other from
            // DTXMultiDexKeep, Hello from the keep file, and Unrelated.
            assertTrue(dexes.toString(), dexes.get("classes.dex").containsAll(Arrays.asList("Lcom/example/App;",
                "Lcom/example/Helper;", "Lcom/example/Worker;", "Lcom/example/Other;", "Lcom/example/Unrelated;", "Lcom/example/Hello;")));
            // Only Spare is left for classes2, and Extra, the class of the second input DEX, stays
            // alone in classes3.
            assertEquals(dexes.toString(), Collections.singleton("Lcom/example/Spare;"), dexes.get("classes2.dex"));
            assertEquals(Collections.singleton("Lcom/example2/Extra;"), dexes.get("classes3.dex"));
        }
    }

    @Test
    public void manifestLabelAndVersionNameResolveTheDecodedStrings() throws Exception {
        File decoded = new File(Samples.DIR, "decoded");
        new File(decoded, "res/values").mkdirs();
        // versionName and the application label are string resource references; the parser is
        // expected to look them up in res/values/strings.xml of the same decoded folder.
        Files.write(new File(decoded, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.example\" android:versionName=\"@string/version\"><application android:label=\"@string/app_name\"/></manifest>").getBytes());
        Files.write(new File(decoded, "res/values/strings.xml").toPath(),
            "<resources><string name=\"app_name\">Sample</string><string name=\"version\">1.2</string></resources>".getBytes());
        ManifestParser parser = new ManifestParser(new File(decoded, "AndroidManifest.xml"));
        // The label comes back as the resolved text Sample, not as the @string/app_name reference.
        assertEquals("Sample", parser.getApplicationLabel(true));
        assertEquals("1.2", parser.getVersionName());
    }

    @Test
    public void singleDexApkIsRefused() throws Exception {
        File apk = Samples.apk("single", Samples.dex());
        File props = new File(Samples.DIR, "single.properties");
        Files.write(props.toPath(), "DTXPrimaryDexLimit=24\n".getBytes());
        try {
            // An APK with classes.dex alone must be refused with InstrumentationException.
            MultidexTools.runPreprocessProcess(new String[] {apk.getPath(), "-prop", props.getPath()});
            fail("a single-dex APK was split");
        } catch (InstrumentationException expected) {
        }
    }
}
