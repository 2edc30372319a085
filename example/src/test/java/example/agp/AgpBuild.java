/*
 * Stands in for the Android Gradle plugin around one debug variant: Gradle's ProjectBuilder hosts
 * the plugin, dynamic proxies play the AGP interfaces it calls, and the captured registration then
 * drives ASM over every input class. The boot class path is read first with no resource map, so
 * its classes fill the shared classes map for hierarchy lookups but are never listed in names and
 * never written out. Each later input lists only the classes it was first to supply. data turns
 * those bytes into cached ClassData on demand, and both the factory's ClassContext and the
 * ClassWriter's common-super-class lookup go through it. The manifest path is separate: library
 * manifests are merged as text, then the plugin's manifest task rewrites the result.
 */
package example.agp;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationContext;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.dynatrace.tools.android.InstrumentationPlugin;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.transformation.DynatraceAsmInstrumentationParameters;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.jvm.functions.Function1;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The part of the Android Gradle plugin that the example needs, as no Gradle distribution or Android SDK is
 * at hand: it applies the plugin and the app's settings file (the DSL block of its build.gradle) to a Gradle
 * project, runs the variant callback, then runs the class-visitor factory the plugin registered over the
 * app's classes and all its dependencies (scope ALL) and the manifest task over the app's manifest. The
 * output is what would go into the APK: target/instrumented/apk holds the app's and its dependencies'
 * classes and java resources, merged; target/instrumented/AndroidManifest.xml the manifest. Like AGP for
 * unit tests it writes com/android/tools/test_config.properties, which tells Robolectric the manifest.
 * <p>
 * Arguments: settings file, manifest, app classes dir, test classes dir, output dir, boot class path
 * (android.jar), the app's class path, the libraries' manifests.
 */
public class AgpBuild {

    /**
     * Class bytes keyed by dotted name; the first input to supply a name keeps it, and jdkClass
     * fills gaps lazily through data.
     */
    private final Map<String, byte[]> classes = new HashMap<>();
    /**
     * ClassData per dotted name, filled by data so each header is parsed once during the recursive
     * hierarchy walks.
     */
    private final Map<String, ClassData> classData = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Stays 1 unless run returns normally, so any throwable ends the process with a failure
        // status after its stack trace.
        int status = 1;
        try {
            new AgpBuild().run(args);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            System.exit(status); // Gradle's worker threads would keep the JVM alive
        }
    }

    /**
     * Implements an interface with a dynamic proxy: equals and hashCode use identity, toString
     * gives the interface name, and every other call goes to answer with just the method name and
     * arguments, so overloads sharing a name get the same answer.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> method.getDeclaringClass() == Object.class
                        ? (method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName())
                        : answer.apply(method.getName(), args));
    }

    /**
     * The steps depend on each other: the plugin is applied before the settings file whose block
     * configures it, and the variant callback must have run before the factory and its parameters
     * exist.
     */
    @SuppressWarnings("unchecked")
    private void run(String[] args) throws Exception {
        File out = new File(args[4]);
        File apk = new File(out, "apk");
        if (apk.isDirectory()) {
            // Reverse path order puts children before their parents, so every directory is already
            // empty when it is deleted.
            try (Stream<Path> old = Files.walk(apk.toPath())) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Project project = ProjectBuilder.builder().withProjectDir(new File(out, "gradle")).build();
        // A one-element array so the lambda can keep the callback; if the plugin never calls
        // onVariants it stays null and execute below fails.
        Action<Variant>[] onVariants = new Action[1];
        project.getExtensions().add(AndroidComponentsExtension.class, "androidComponents",
                proxy(AndroidComponentsExtension.class, (name, a) -> {
                    if (name.equals("getPluginVersion")) {
                        return new AndroidPluginVersion(8, 7, 3);
                    }
                    if (name.equals("onVariants")) {
                        // The callback is the second argument; the selector comes first.
                        onVariants[0] = (Action<Variant>) a[1];
                        return null;
                    }
                    // Any other extension method returns a selector proxy whose methods all return
                    // null.
                    return proxy(com.android.build.api.variant.VariantSelector.class, (n, b) -> null);
                }));
        project.getPluginManager().apply("com.dynatrace.instrumentation");
        project.apply(Collections.singletonMap("from", args[0]));
        project.getPluginManager().apply(InstrumentationPlugin.class);

        // the debug variant: the plugin registers its factory, scope and parameters with the variant
        Map<String, Object[]> registered = new HashMap<>();
        // Each call is recorded by method name, so a repeated call replaces the earlier arguments.
        Object instrumentation = proxy(com.android.build.api.variant.Instrumentation.class,
                (name, a) -> registered.put(name, a));
        // Only getName and getInstrumentation are answered; every other Variant method returns
        // null.
        onVariants[0].execute(proxy(Variant.class, (name, a) -> name.equals("getName") ? "debug"
                : name.equals("getInstrumentation") ? instrumentation : null));
        // The arguments are the factory class, the scope and a function that configures the
        // parameters; the first two are only printed.
        Object[] transform = registered.get("transformClassesWith");
        // Created through Gradle's object factory so the managed properties get implementations
        // before the plugin's function fills them.
        DynatraceAsmInstrumentationParameters params =
                project.getObjects().newInstance(DynatraceAsmInstrumentationParameters.class);
        ((Function1<Object, ?>) transform[2]).invoke(params);
        // An anonymous subclass replaces the instance AGP would create: it supplies the filled
        // parameters, and an instrumentation context whose every getter gives ASM9 as the API
        // version.
        AsmClassVisitorFactory<DynatraceAsmInstrumentationParameters> factory =
                new DynatraceClassVisitorFactory() {
                    @Override
                    public Property<DynatraceAsmInstrumentationParameters> getParameters() {
                        return project.getObjects().property(DynatraceAsmInstrumentationParameters.class)
                                .value(params);
                    }

                    @Override
                    public InstrumentationContext getInstrumentationContext() {
                        return proxy(InstrumentationContext.class, (name, a) -> project.getObjects()
                                .property(Integer.class).value(Opcodes.ASM9));
                    }
                };
        System.out.println("[agp] variant debug: " + transform[0] + ", scope " + transform[1]);

        // the class path: android.jar for the hierarchy only; the app and its dependencies go into the APK
        List<File> inputs = new ArrayList<>();
        // The app's classes come first, so on a duplicate class name the app's copy wins over a
        // dependency's.
        inputs.add(new File(args[2]));
        for (String entry : args[6].split(File.pathSeparator)) {
            inputs.add(new File(entry));
        }
        Map<String, byte[]> resources = new HashMap<>();
        // Since the first reader of a name keeps it, a class that the boot class path also holds
        // is never listed for a later input and so never written to the APK.
        read(new File(args[5]), null);
        for (File input : inputs) {
            read(input, resources);
        }
        // Counts classes whose output names the runtime packages more often than their input, not
        // every class the factory visited.
        int instrumented = 0;
        for (File input : inputs) {
            // Each class appears under exactly one input, so it is written once.
            for (String name : readNames(input)) {
                byte[] bytes = classes.get(name);
                ClassData data = data(name);
                // Classes the factory rejects are copied unchanged.
                if (factory.isInstrumentable(data)) {
                    // COMPUTE_FRAMES rebuilds frames and stack sizes after the visitor's changes
                    // and asks getCommonSuperClass to merge types; the override answers from the
                    // read class files instead of ASM's default class loading.
                    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                        @Override
                        protected String getCommonSuperClass(String a, String b) {
                            return commonSuperClass(a, b);
                        }
                    };
                    new ClassReader(bytes).accept(factory.createClassVisitor(context(data), writer),
                            ClassReader.EXPAND_FRAMES);
                    byte[] result = writer.toByteArray();
                    // Unchanged classes give equal counts; one added call into the runtime
                    // packages raises the output's count by one.
                    if (hooks(result) > hooks(bytes)) {
                        instrumented++;
                    }
                    bytes = result;
                }
                // Written under the slash path, e.g. a.b.C becomes apk/a/b/C.class.
                write(new File(apk, name.replace('.', '/') + ".class"), bytes);
            }
        }
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            write(new File(apk, resource.getKey()), resource.getValue());
        }
        System.out.println("[agp] added runtime calls to " + instrumented + " classes; APK content in " + apk);

        // get() creates the task, whose action is then called directly rather than through
        // Gradle's task execution.
        ManifestTransformationTask task = project.getTasks()
                .register("instrumentDebugManifestWithDynatrace", ManifestTransformationTask.class).get();
        File manifest = new File(out, "AndroidManifest.xml");
        task.getInputManifest().set(mergeManifests(args[1], args[7].split(File.pathSeparator),
                new File(out, "merged/AndroidManifest.xml")));
        task.getInstrumentedManifest().set(manifest);
        task.instrumentManifest();
        System.out.println("[agp] manifest " + manifest);
        // Written into the test classes dir so it is on the test class path; backslashes become
        // slashes because a backslash is an escape in properties files.
        write(new File(args[3], "com/android/tools/test_config.properties"),
                ("android_merged_manifest=" + manifest.getAbsolutePath().replace('\\', '/') + "\n").getBytes());
    }

    /** The manifest merger, as far as the libraries here need it: their permissions and components join the app's. */
    private static File mergeManifests(String app, String[] libraries, File merged) throws IOException {
        // Plain string edits, not XML parsing.
        String manifest = Files.readString(Path.of(app));
        for (String library : libraries) {
            String text = Files.readString(Path.of(library));
            // Each library permission tag is inserted before the app's application tag;
            // permissions shared with the app or other libraries are not deduplicated.
            java.util.regex.Matcher permissions = java.util.regex.Pattern.compile("<uses-permission[^>]*>").matcher(text);
            while (permissions.find()) {
                manifest = manifest.replace("<application", permissions.group() + "\n    <application");
            }
            // The body of the library's application element, from just past its opening tag to its
            // closing tag; the library manifest must have a separate closing tag, or substring
            // throws.
            int start = text.indexOf('>', text.indexOf("<application")) + 1;
            // Library components go after the app's own, in the order of the libraries.
            manifest = manifest.replace("</application>", text.substring(start, text.indexOf("</application>"))
                    + "</application>");
        }
        write(merged, manifest.getBytes(StandardCharsets.UTF_8));
        return merged;
    }

    /** How often a class names the runtime's packages: grows where the plugin added calls. */
    private static int hooks(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so the package prefix in the constant pool is
        // found as text; limit -1 keeps trailing empties, giving occurrences plus one, e.g. two
        // mentions give 3.
        return new String(bytes, StandardCharsets.ISO_8859_1).split("com/dynatrace/", -1).length;
    }

    /**
     * Per input, the classes it was first to supply; empty for the boot class path.
     */
    private final Map<File, List<String>> names = new HashMap<>();

    private List<String> readNames(File input) {
        // An input never read yields an empty list.
        return names.getOrDefault(input, Collections.emptyList());
    }

    /** Reads the classes of a dir or jar (first one wins, as on a class path) and its java resources. */
    private void read(File input, Map<String, byte[]> resources) throws IOException {
        List<String> own = new ArrayList<>();
        names.put(input, own);
        Map<String, byte[]> entries = new HashMap<>();
        if (input.isDirectory()) {
            try (Stream<Path> files = Files.walk(input.toPath())) {
                // Paths are made relative to the dir and slash-separated, matching jar entry
                // names.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    entries.put(input.toPath().relativize(file).toString().replace('\\', '/'),
                            Files.readAllBytes(file));
                }
            }
        } else if (input.isFile()) {
            try (ZipFile zip = new ZipFile(input)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (!entry.isDirectory()) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            entries.put(entry.getName(), in.readAllBytes());
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String path = entry.getKey();
            // Class files under META-INF/, such as multi-release versions, are handled as
            // resources.
            if (path.endsWith(".class") && !path.startsWith("META-INF/")) {
                // Drops the six characters of .class, so a/b/C.class gives a.b.C.
                String name = path.substring(0, path.length() - 6).replace('/', '.');
                // Listed only when this input is the first to supply the name and it feeds the
                // APK.
                if (classes.putIfAbsent(name, entry.getValue()) == null && resources != null) {
                    own.add(name);
                }
            } else if (resources != null && !path.endsWith(".SF") && !path.endsWith(".RSA")
                    && !path.equals("META-INF/MANIFEST.MF")) {
                // merged java resources: service files are joined, anything else first wins
                byte[] old = resources.get(path);
                // Service files from several inputs are joined with a newline so every provider
                // stays listed.
                resources.put(path, old == null ? entry.getValue() : path.startsWith("META-INF/services/")
                        ? (new String(old) + "\n" + new String(entry.getValue())).getBytes() : old);
            }
        }
    }

    /** What AGP's ClassData tells of a class: its name, annotations, all interfaces, all super classes. */
    private ClassData data(String name) {
        // A known class is returned at once, which also ends the recursion on shared ancestors.
        ClassData known = classData.get(name);
        // A name no input held is looked up among the JVM's platform classes; a null result is not
        // stored, so that lookup repeats on each call.
        byte[] bytes = classes.computeIfAbsent(name, AgpBuild::jdkClass);
        // Null for a class found nowhere; callers treat it as unknown.
        if (known != null || bytes == null) {
            return known;
        }
        ClassReader reader = new ClassReader(bytes);
        List<String> superClasses = new ArrayList<>();
        Set<String> interfaces = new LinkedHashSet<>();
        // addInterface also pulls in each interface's super interfaces, depth first.
        for (String type : reader.getInterfaces()) {
            addInterface(type.replace('/', '.'), interfaces);
        }
        // Only java.lang.Object lacks a super name; interfaces name java.lang.Object as theirs.
        if (reader.getSuperName() != null) {
            String superName = reader.getSuperName().replace('/', '.');
            superClasses.add(superName);
            // The super's list already holds its own ancestors, so C extends B gives [B,
            // java.lang.Object].
            ClassData superData = data(superName);
            if (superData != null) {
                superClasses.addAll(superData.getSuperClasses());
                interfaces.addAll(superData.getInterfaces());
            }
        }
        // Annotations are always reported empty.
        List<String> annotations = new ArrayList<>();
        List<String> interfaceList = new ArrayList<>(interfaces);
        // Any method other than the three named returns the empty annotation list.
        ClassData data = proxy(ClassData.class, (method, a) -> method.equals("getClassName") ? name
                : method.equals("getSuperClasses") ? superClasses
                : method.equals("getInterfaces") ? interfaceList : annotations);
        classData.put(name, data);
        return data;
    }

    /** The Java classes that android.jar holds but android-all leaves to the JVM. */
    private static byte[] jdkClass(String name) {
        // The platform class loader sees the JDK's modules, so java classes missing from the
        // inputs still resolve.
        try (InputStream in = ClassLoader.getPlatformClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void addInterface(String type, Set<String> interfaces) {
        // add returning false stops at an interface already seen, so a shared super interface is
        // walked once.
        if (interfaces.add(type)) {
            ClassData data = data(type);
            if (data != null) {
                interfaces.addAll(data.getInterfaces());
            }
        }
    }

    private ClassContext context(ClassData current) {
        // Every method but getCurrentClassData looks up its first argument through data and may
        // answer null.
        return proxy(ClassContext.class, (method, a) -> method.equals("getCurrentClassData") ? current
                : data((String) a[0]));
    }

    /**
     * Walks a's chain from a itself upward and returns, in slash form, the first type also in b's
     * chain: java/util/ArrayList and java/util/LinkedList give java/util/AbstractList. Interfaces
     * are not considered; an unknown type gives java/lang/Object.
     */
    private String commonSuperClass(String a, String b) {
        ClassData first = data(a.replace('/', '.'));
        ClassData second = data(b.replace('/', '.'));
        if (first == null || second == null) {
            return "java/lang/Object";
        }
        List<String> chain = new ArrayList<>();
        chain.add(first.getClassName());
        chain.addAll(first.getSuperClasses());
        List<String> other = new ArrayList<>();
        other.add(second.getClassName());
        other.addAll(second.getSuperClasses());
        for (String type : chain) {
            if (other.contains(type)) {
                return type.replace('.', '/');
            }
        }
        return "java/lang/Object";
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Missing parent dirs are created; an existing file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
