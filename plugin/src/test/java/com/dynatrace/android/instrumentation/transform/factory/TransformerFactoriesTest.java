/*
 * Loads target class files through a class loader over the compose and androidx jars, rewrites
 * each through ClassVisitorWrapper with one or more transformer factories and checks the result in
 * two steps. verify runs ASM's structural check and a basic data-flow analysis per method, plus
 * full hierarchy verification for app classes under com/example/; calls lists the owner.name of
 * each call in a method so a test can assert which runtime hooks were inserted and in what order.
 * Class files the jars lack, such as the configuration preset and a user interaction modifier, are
 * generated with ASM inside the test.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayDialogTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayListPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupMenuTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposePopupTouchTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposeTransformerFactory;
import com.dynatrace.tools.android.transformation.ClassVisitorWrapper;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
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
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Runs the instrumentation kinds over real targets (app classes compiled against the Android
 * platform, and the Compose library classes they hook), checks the result with ASM's verifier and
 * checks the runtime calls that were put in.
 */
public class TransformerFactoriesTest {

    /**
     * Internal names of the runtime entry points the inserted calls target; COMPOSE is a package
     * prefix that the assertions join with a class name.
     */
    private static final String CALLBACK = "com/dynatrace/android/callback/Callback";
    private static final String API = "com/dynatrace/android/internal/api/InstrumentorApi";
    private static final String DYNATRACE = "com/dynatrace/android/agent/Dynatrace";
    private static final String COMPOSE = "com/dynatrace/android/compose/";
    /**
     * Built once when the class initializes and read by every helper. A missing jar does not fail
     * here, as File.toURI does not check that the file exists; it shows up later as a class
     * resource that cannot be found.
     */
    private static final ClassLoader LOADER = targets();

    @Test
    public void appClassesCallTheRuntime() throws Exception {
        // Thirteen factories run in one instrumentor over one class, and the exact-list assertions
        // below show that the factories aimed at other calls inserted nothing into the checked
        // method.
        byte[] views = transform("com.example.app.Views",
                new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                        .withOnClickListener(true).build()),
                new LifecycleTransformerFactory(), new LocationTransformerFactory(), new HybridAppTransformerFactory(),
                new ServiceInitializationTransformerFactory(), new SessionReplayDialogTransformerFactory(),
                new SessionReplayPopupWindowTransformerFactory(), new SessionReplayCompoundButtonTransformerFactory(),
                new SessionReplayScrollTransformerFactory(), new SessionReplayTableReloadTransformerFactory(),
                new SessionReplayWebViewTransformerFactory(), new SessionReplayPopupMenuTransformerFactory(),
                new SessionReplayListPopupWindowTransformerFactory());

        assertEquals("", verify(views));
        // The listener body is bracketed: onClick_ENTER before and onClick_EXIT after the original
        // setTag call.
        assertEquals(List.of(CALLBACK + ".onClick_ENTER", "android/view/View.setTag", CALLBACK + ".onClick_EXIT"),
                calls(views, "onClick"));
        // added to an Application that does not override it: agent first, replay at the end
        assertEquals(List.of(CALLBACK + ".onCreate", "android/app/Application.onCreate", API + ".startReplayProcess"),
                calls(views, "onCreate"));
        // The only call outside java.lang in the location callback is the inserted agent setter.
        assertEquals(List.of(DYNATRACE + ".setGpsLocation"), calls(views, "onLocationChanged"));
        // Each show of a dialog, popup window, popup menu or list popup is followed by its replay
        // hook, while for dismiss the hook comes first, for example onListPopupWindowDismiss and
        // then ListPopupWindow.dismiss.
        assertEquals(List.of("android/app/Dialog.show", API + ".onDialogShow",
                "android/widget/PopupWindow.showAsDropDown", API + ".onPopupWindowShow",
                "android/widget/PopupMenu.show", API + ".onPopupMenuShow", "android/widget/ListPopupWindow.show",
                API + ".onListPopupWindowShow", API + ".onListPopupWindowDismiss", "android/widget/ListPopupWindow.dismiss",
                API + ".onPopupMenuDismiss", "android/widget/PopupMenu.dismiss"), calls(views, "show"));
        // The checked-change, scroll and touch listeners appear only as InstrumentorApi calls with
        // no platform setter, AbsListView.setAdapter follows its hook, and the WebView gets the
        // agent's instrumentWebView and the replay trackWebView before loadUrl.
        assertEquals(List.of(API + ".setOnCheckedChangedListener", API + ".setOnScrollListener", API + ".setOnTouchListener",
                API + ".setAdapter",
                "android/widget/AbsListView.setAdapter", API + ".setWebViewClient", DYNATRACE + ".instrumentWebView",
                API + ".trackWebView", "android/webkit/WebView.loadUrl"), calls(views, "listen"));
        assertEquals(List.of(API + ".onAlertDialogBuilderCreate"), calls(views, "create"));

        // The Apache client sensor follows the construct-then-newInstance pattern: the
        // DefaultHttpClient constructor is followed by Callback.newInstance.
        byte[] webRequests = transform("com.example.app.WebRequests", new HttpClientTransformerFactory());
        assertEquals("", verify(webRequests));
        assertEquals(List.of("org/apache/http/impl/client/DefaultHttpClient.<init>", CALLBACK + ".newInstance"),
                calls(webRequests, "client"));

        // The nested Screen class extends the platform Fragment; the replay hook must come before
        // the super onViewCreated call.
        byte[] fragment = transform("com.example.app.Views$Screen", new SessionReplayFragmentTransformerFactory());
        assertEquals("", verify(fragment));
        assertEquals(List.of(API + ".fragmentViewCreated", "android/app/Fragment.onViewCreated"),
                calls(fragment, "onViewCreated"));
        // added, as the platform fragment has no such override: a null animator is asked of the replay
        assertEquals(List.of("android/app/Fragment.onCreateAnimator", "android/app/Fragment.getContext",
                API + ".onCreateFragmentAnimator"), calls(fragment, "onCreateAnimator"));
    }

    /**
     * The Compose replay sensors over the real Compose 1.7.5 classes they hook, and (hiding the UI
     * 1.7 marker) the text field form of the versions before 1.7; every inserted call of the compose
     * runtime is looked up in the compose module's jar.
     */
    @Test
    public void composeReplaySensorsReachTheRuntime() throws Exception {
        // Package prefix of the replay API for the UI 1.7 hooks; each get(0) check below shows the
        // hook is the first call of the method outside java.lang and kotlin.
        String compose17 = "com/dynatrace/android/internal/api/compose17/";
        byte[] dispatcher = transform("androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher",
                new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(dispatcher));
        assertEquals(compose17 + "InstrumentorComposeApi.onPostScroll", calls(dispatcher, "dispatchPostScroll-DzOQY0M").get(0));
        assertEquals(compose17 + "InstrumentorComposeApi.onPostFling", calls(dispatcher, "dispatchPostFling-RZ2iAVY").get(0));

        byte[] lazyList = transform("androidx.compose.foundation.lazy.LazyListKt", new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(lazyList));
        List<String> lazyListCalls = calls(lazyList, "LazyList");
        // indexOf finds the first Modifier.then and subList looks at the next two calls; with then
        // at index 4 the window is entries 5 and 6, the DTTableModifier construction and a second
        // then that chains it on. If no then existed, indexOf would give -1 and the window would
        // be entries 0 and 1.
        int firstThen = lazyListCalls.indexOf("androidx/compose/ui/Modifier.then");
        assertEquals(List.of(compose17 + "model/DTTableModifier.<init>", "androidx/compose/ui/Modifier.then"),
                lazyListCalls.subList(firstThen + 1, firstThen + 3));

        // the scroll container of lazy lists and scrollable columns carries the scroll modifier
        byte[] scrolling = transform("androidx.compose.foundation.ScrollingContainerKt", new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(scrolling));
        // The scroll modifier construction must be the first call of scrollingContainer.
        assertEquals(compose17 + "model/DTScrollModifier.<init>", calls(scrolling, "scrollingContainer").get(0));

        byte[] selectable = transform("androidx.compose.foundation.selection.SelectableKt", new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(selectable));
        // The selectable wrapper callback must be constructed before any other call of the method.
        assertEquals(compose17 + "callback/WrappingSelectableComposeCallback.<init>", calls(selectable, "selectable-O2vRcR0").get(0));

        byte[] textField = transform("androidx.compose.foundation.text.BasicTextFieldKt", new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(textField));
        List<String> textFieldCalls = calls(textField, "BasicTextField");
        // Across the BasicTextField overloads, each of the three callback generators must be
        // called exactly once.
        for (String call : List.of("generateStringCallback", "generateTextFieldValueCallback", "generateTextFieldStateCallback")) {
            assertEquals(1, textFieldCalls.stream().filter((compose17 + "callback/BasicTextFieldComposeCallbackGenerator." + call)::equals).count());
        }
        // Three input-text modifier constructions and exactly one focus hook are expected in all
        // the BasicTextField overloads together.
        assertEquals(3, textFieldCalls.stream().filter((compose17 + "model/DTInputTextModifier.<init>")::equals).count());
        assertEquals(1, textFieldCalls.stream().filter((compose17 + "InstrumentorComposeApi.onTextFieldStateFocus")::equals).count());

        // before UI 1.7: the compose15 wrapper around the lambda each value form hands on
        ClassLoaderClassResolver resolver = new ClassLoaderClassResolver(LOADER);
        // Wraps the real resolver but reports ApproachLayoutModifierNode as incomplete, so the
        // instrumentor sees a class path without that marker and takes the older text field path.
        Instrumentor ui16 = new Instrumentor.Builder().setClassResolver(name -> name.equals("androidx.compose.ui.layout.ApproachLayoutModifierNode")
                ? ClassInfo.incomplete(name) : resolver.resolveClass(name))
                .setTransformerFactories(List.of(new SessionReplayComposeTransformerFactory())).build();
        byte[] textField16;
        // The bytes are read here because the String overload of transform would build a fresh
        // instrumentor with the unmodified resolver.
        try (InputStream in = LOADER.getResourceAsStream("androidx/compose/foundation/text/BasicTextFieldKt.class")) {
            textField16 = transform(ui16, in.readAllBytes());
        }
        assertEquals("", verify(textField16));
        // On this path the compose15 wrapper is constructed exactly twice, in place of the 1.7
        // generator calls.
        assertEquals(2, calls(textField16, "BasicTextField").stream()
                .filter("com/dynatrace/android/internal/api/compose15/callback/WrappingBasicTextFieldComposeCallback.<init>"::equals).count());

        // the user interaction modifiers get the no-op update of the UI version (1.5 on: no result)
        ClassWriter writer = new ClassWriter(0);
        // Generated with no methods, so whatever the factory adds is the only code in the class;
        // ClassWriter(0) is enough, as nothing here needs frames or maxs.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/dynatrace/agent/compose/userinteraction/sensor/DTBasicTextModifier",
                null, "java/lang/Object", new String[]{"androidx/compose/ui/Modifier$Element"});
        byte[] modifier = transform(instrumentor(new ComposeUserInteractionModifiersFactory()), writer.toByteArray());
        assertEquals("", verify(modifier));
        // ISO-8859-1 maps each byte to one char, so the ASCII descriptor in the constant pool is
        // found by plain contains; it shows that a method taking a Modifier$Node and returning
        // void was added.
        assertTrue(new String(modifier, "ISO-8859-1").contains("(Landroidx/compose/ui/Modifier$Node;)V"));
    }

    @Test
    public void composeLibraryCallsTheRuntime() throws Exception {
        // The same factory configuration is reused for clickable, toggleable and slider.
        byte[] clickable = transform("androidx.compose.foundation.ClickableKt",
                new ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false));
        assertEquals("", verify(clickable));
        assertTrue(calls(clickable, "clickable-O2vRcR0").contains(COMPOSE + "ClickableComposeCallback.<init>"));
        // combinedClickable must construct the clickable callback exactly three times.
        assertEquals(3, calls(clickable, "combinedClickable-XVZzFYc").stream()
                .filter(call -> call.equals(COMPOSE + "ClickableComposeCallback.<init>")).count());

        byte[] toggleable = transform("androidx.compose.foundation.selection.ToggleableKt",
                new ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false));
        assertEquals("", verify(toggleable));
        assertTrue(calls(toggleable, "toggleable-O2vRcR0").contains(COMPOSE + "ToggleableComposeCallback_1_7.<init>"));

        byte[] slider = transform("androidx.compose.material.SliderKt",
                new ComposeTransformFactory(ComposeTransformFactory.Sensors.allSensorsActivated(), false));
        assertEquals("", verify(slider));
        assertTrue(calls(slider, "RangeSlider").contains(COMPOSE + "SliderComposeCallback.<init>"));

        // subList(0, 1) checks that the settled-page hook is the first listed call of the setter.
        byte[] pagerState = transform("androidx.compose.foundation.pager.PagerState", new ComposePagerTransformFactory(true));
        assertEquals("", verify(pagerState));
        assertEquals(List.of(COMPOSE + "PagerComposeCallback.onPageSettled"), calls(pagerState, "setSettledPageState")
                .subList(0, 1));

        byte[] basicText = transform("androidx.compose.foundation.text.BasicTextKt",
                new ComposeUserInteractionTransformerFactory());
        assertEquals("", verify(basicText));
        assertTrue(calls(basicText, "BasicText-VhcvRP8").contains(
                "com/dynatrace/agent/compose/userinteraction/sensor/DTBasicTextModifier.wrap"));

        byte[] switchKt = transform("androidx.compose.material.SwitchKt", new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(switchKt));
        assertTrue(calls(switchKt, "Switch").contains(
                "com/dynatrace/android/internal/api/compose17/model/DTCompoundModifier.<init>"));

        // Three factories share one instrumentor over PopupLayout; the assertions below check that
        // their hooks coexist in dispatchTouchEvent and that show gets its popup hook.
        byte[] popup = transform("androidx.compose.ui.window.PopupLayout", new ComposePopupUserInteractionTransformFactory(),
                new SessionReplayComposePopupTouchTransformFactory(), new SessionReplayComposeTransformerFactory());
        assertEquals("", verify(popup));
        // CALLBACK.replace builds the expected name from the shared prefix: callback/Callback
        // becomes internal/api/compose/InstrumentorComposeApi.onComposePopupTouchEvent, which must
        // be the first call of dispatchTouchEvent, while the user-interaction touch hook appears
        // elsewhere in it.
        assertEquals(CALLBACK.replace("callback/Callback", "internal/api/compose/InstrumentorComposeApi.onComposePopupTouchEvent"),
                calls(popup, "dispatchTouchEvent").get(0));
        assertTrue(calls(popup, "dispatchTouchEvent").contains(
                "com/dynatrace/agent/compose/userinteraction/sensor/UserInteractionsApi.onPopupWindowTouchEvent"));
        assertTrue(calls(popup, "show").contains(
                "com/dynatrace/android/internal/api/compose/InstrumentorComposeApi.onComposePopupShow"));
    }

    @Test
    public void presetReturnsTheBuildConfiguration() throws Exception {
        String name = "com.dynatrace.android.agent.conf.ConfigurationPreset";
        // The application id, beacon URL, grace time 750 and session replay setting given here are
        // what the rewritten getters must return when read back through reflection.
        Instrumentor instrumentor = instrumentor(new AgentConfigurationTransformerFactory(
                new AutoStartTransformation.BuilderConfiguration("app-id", "https://127.0.0.1/mbeacon", true),
                new PresetConfiguration.Builder().withGraceTime(750).withSessionReplayEnabled(true).build()));
        byte[] preset = transform(instrumentor, presetClass());

        // The preset lies in the agent's configuration package, yet isInstrumentable must report
        // it as a target.
        assertTrue(instrumentor.isInstrumentable(name));
        assertEquals("", verify(preset));
        // The rewritten provider getter constructs the replay provider implementation; that class
        // is not on this class path, so the getter is only inspected, never invoked.
        assertEquals(List.of("com/dynatrace/android/sessionreplay/core/manager/SessionReplayComponentProviderImpl.<init>"),
                calls(preset, "getSessionReplayComponentProvider"));
        // The anonymous loader defines, in its initializer, the provider interface and then the
        // rewritten preset, so that reflection over the preset's public methods can resolve the
        // getter's return type; loadClass then finds the preset already defined.
        Object instance = new ClassLoader(LOADER) {
            {
                // the provider type of the getter, for reflection
                ClassWriter provider = new ClassWriter(0);
                provider.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT,
                        "com/dynatrace/android/agent/SessionReplayComponentProvider", null, "java/lang/Object", null);
                byte[] providerClass = provider.toByteArray();
                // A null name makes defineClass take the class name from the bytes.
                defineClass(null, providerClass, 0, providerClass.length);
                defineClass(name, preset, 0, preset.length);
            }
        }.loadClass(name).getConstructor().newInstance();
        assertEquals("app-id", instance.getClass().getMethod("getApplicationId").invoke(instance));
        assertEquals("https://127.0.0.1/mbeacon", instance.getClass().getMethod("getBeaconUrl").invoke(instance));
        // invoke boxes the int result to Integer 750, so assertEquals(Object, Object) compares it
        // with the boxed expected value.
        assertEquals(750, instance.getClass().getMethod("getGraceTime").invoke(instance));
    }

    /**
     * The shape of the agent's ConfigurationPreset: getters with default bodies.
     */
    private static byte[] presetClass() {
        // COMPUTE_FRAMES and COMPUTE_MAXS let the hand-built bodies below leave out frames and
        // stack sizes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/dynatrace/android/agent/conf/ConfigurationPreset", null,
                "java/lang/Object", null);
        MethodNode constructor = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.accept(writer);
        for (String[] getter : new String[][]{{"getApplicationId", "()Ljava/lang/String;"},
                {"getBeaconUrl", "()Ljava/lang/String;"}, {"getGraceTime", "()I"},
                {"getSessionReplayComponentProvider", "()Lcom/dynatrace/android/agent/SessionReplayComponentProvider;"}}) {
            MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, getter[0], getter[1], null, null);
            method.visitInsn(getter[1].endsWith("I") ? Opcodes.ICONST_0 : Opcodes.ACONST_NULL);
            method.visitInsn(getter[1].endsWith("I") ? Opcodes.IRETURN : Opcodes.ARETURN);
            method.accept(writer);
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static ClassLoader targets() {
        // The libs.dir system property overrides the default relative directory of the jars.
        File libs = new File(System.getProperty("libs.dir", "../libs/target/jars"));
        try {
            // The test's own class loader is the parent, so with parent-first delegation classes
            // on the test class path win over copies in the jars.
            return new URLClassLoader(new URL[]{new File(libs, "compose.jar").toURI().toURL(),
                    new File(libs, "androidx.jar").toURI().toURL()}, TransformerFactoriesTest.class.getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Instrumentor instrumentor(TransformerFactory... factories) throws Exception {
        return new Instrumentor.Builder().setClassResolver(new ClassLoaderClassResolver(LOADER))
                .setTransformerFactories(List.of(factories)).build();
    }

    /**
     * A class found neither in the jars nor on the test class path yields a null stream, and
     * readAllBytes then throws a NullPointerException.
     */
    private static byte[] transform(String className, TransformerFactory... factories) throws Exception {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            return transform(instrumentor(factories), in.readAllBytes());
        }
    }

    /**
     * Rewrites the class with the class visitor the plugin's factory returns. The checks here need
     * no frames, so the runtime classes the rewritten code names need not be loadable.
     */
    private static byte[] transform(Instrumentor instrumentor, byte[] classFile) {
        // Only maximum stack and local sizes are recomputed; frames are not, so the writer never
        // has to load classes to find a common super type.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classFile).accept(new ClassVisitorWrapper(Opcodes.ASM9, writer, instrumentor), 0);
        return writer.toByteArray();
    }

    /**
     * The structure and the data flow of every method by value kinds; for the app classes, whose
     * calls take platform types only, ASM's verifier with the class hierarchy as well (the
     * runtime classes the library hooks create are not on this module's class path).
     */
    private static String verify(byte[] classFile) throws Exception {
        StringWriter out = new StringWriter();
        ClassNode classNode = new ClassNode();
        // CheckClassAdapter, with data-flow checking off, checks the structure of the class while
        // filling classNode.
        new ClassReader(classFile).accept(new CheckClassAdapter(classNode, false), 0);
        // Only com/example/ classes get hierarchy verification, whose text is what verify returns.
        if (classNode.name.startsWith("com/example/")) {
            CheckClassAdapter.verify(new ClassReader(classFile), LOADER, false, new PrintWriter(out));
        }
        for (MethodNode method : classNode.methods) {
            // BasicVerifier analysis throws an AnalyzerException on a value kind mismatch, failing
            // the test rather than adding to the returned text.
            new Analyzer<>(new BasicVerifier()).analyze(classNode.name, method);
        }
        return out.toString();
    }

    /**
     * The calls in the methods of that name, other than to java.lang and kotlin, as owner.name.
     */
    private static List<String> calls(byte[] classFile, String methodName) {
        ClassNode classNode = new ClassNode();
        new ClassReader(classFile).accept(classNode, 0);
        List<String> calls = new ArrayList<>();
        for (MethodNode method : classNode.methods) {
            if (method.name.equals(methodName)) {
                for (AbstractInsnNode node : method.instructions) {
                    // Skipping java.lang and kotlin owners leaves the platform, Compose and
                    // runtime calls the assertions check.
                    if (node instanceof MethodInsnNode && !((MethodInsnNode) node).owner.startsWith("java/lang/")
                            && !((MethodInsnNode) node).owner.startsWith("kotlin/")) {
                        calls.add(((MethodInsnNode) node).owner + "." + ((MethodInsnNode) node).name);
                    }
                }
            }
        }
        return calls;
    }
}
