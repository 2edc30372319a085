package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.tools.ToolProvider;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * The inputs of the tests, made at test time: the classes under src/test/resources/sample compiled
 * with javac, made into DEX files with dx (through DexTools.dexifyFiles) and into APKs with aapt.
 * apktool, aapt and dexdump are Debian's (installed by .ci/run).
 */
final class Samples {
    static final File DIR;
    static final File SAMPLE = new File(Samples.class.getResource("/sample").getFile());
    private static File dex;
    private static File extraDex;

    static {
        ControllerFactory.createController();
        // apktool from Debian; dx from the test class path
        System.setProperty("TOOL_PATHS", "/usr/share/apktool/*" + File.pathSeparator + System.getProperty("java.class.path"));
        try {
            DIR = Files.createTempDirectory("dextool").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> Utility.recursiveDelete(DIR)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** classes.dex of the app: App, Helper, Worker, Other, Unrelated, Hello, Spare */
    static synchronized File dex() throws Exception {
        if (dex == null) {
            dex = makeDex("src", "classes.dex");
        }
        return dex;
    }

    /** a second DEX holding com.example2.Extra */
    static synchronized File extraDex() throws Exception {
        if (extraDex == null) {
            extraDex = makeDex("src2", "extra.dex");
        }
        return extraDex;
    }

    private static File makeDex(String src, String name) throws Exception {
        File cls = new File(DIR, "cls-" + src);
        List<String> args = new ArrayList<String>(Arrays.asList("--release", "7", "-Xlint:-options", "-d", cls.getPath()));
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(SAMPLE, src).toPath())) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed");
        }
        Utility.recursiveDelete(new File(cls, "android")); // compile-time stand-ins of the platform
        File out = new File(DIR, name);
        DexTools.dexifyFiles(new String[] {cls.getPath()}, out.getPath(), false);
        return out;
    }

    /** An APK with the sample manifest and resources and the given DEX files as classes.dex, classes2.dex, ... */
    static File apk(String name, File... dexFiles) throws Exception {
        File stage = new File(DIR, "stage-" + name);
        stage.mkdirs();
        File apk = new File(DIR, name + ".apk");
        List<String> cmd = new ArrayList<String>(Arrays.asList("aapt", "package", "-f", "-M",
            new File(SAMPLE, "AndroidManifest.xml").getPath(), "-S", new File(SAMPLE, "res").getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        Utility.syncExecProcess(cmd, stage, null, "aapt package failed");
        cmd = new ArrayList<String>(Arrays.asList("aapt", "add", apk.getPath()));
        for (int i = 0; i < dexFiles.length; i++) {
            String entry = i == 0 ? "classes.dex" : "classes" + (i + 1) + ".dex";
            Utility.copyFile(dexFiles[i].getPath(), new File(stage, entry).getPath());
            cmd.add(entry);
        }
        Utility.syncExecProcess(cmd, stage, null, "aapt add failed");
        return apk;
    }

    /** class type -> opcodes of all its methods, in order */
    static Map<String, List<String>> opcodes(File dexFile) throws IOException {
        Map<String, List<String>> result = new TreeMap<String, List<String>>();
        for (ClassDef cd : DexFileFactory.loadDexFile(dexFile, null).getClasses()) {
            List<String> ops = new ArrayList<String>();
            for (Method m : cd.getMethods()) {
                if (m.getImplementation() != null) {
                    for (Instruction insn : m.getImplementation().getInstructions()) {
                        ops.add(insn.getOpcode().name);
                    }
                }
            }
            result.put(cd.getType(), ops);
        }
        return result;
    }

    private Samples() {
    }
}
