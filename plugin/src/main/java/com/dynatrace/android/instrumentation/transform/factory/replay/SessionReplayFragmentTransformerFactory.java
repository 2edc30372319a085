/*
 * Builds three groups of mandatory method sensors over app fragment classes, run by a
 * LifecycleSubTransformer. Every predicate skips classes whose names start with "androidx.". The
 * first group makes onViewCreated, for AndroidX and platform fragments, begin by passing the
 * fragment, view and bundle to fragmentViewCreated. The other two groups append exit code to
 * onCreateAnimation or onCreateAnimator that keeps a non-null result. A null result is replaced by
 * the hook's result. AndroidX fragments get both animation methods, and platform fragments get
 * only onCreateAnimator.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;

/**
 * Session Replay: the view of every app fragment (AndroidX or platform) is handed to the replay
 * tracking when it is created, and where the fragment's own onCreateAnimation/onCreateAnimator
 * gives no animation for a transition, the replay tracking gives one (from the transition's
 * resource) that tells it when the fragment is shown. The fragments of the AndroidX libraries themselves are left out,
 * since the app fragments that extend them are hooked already.
 */
public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    /**
     * Descriptor of onViewCreated(View, Bundle), both reference parameters.
     */
    private static final String ON_VIEW_CREATED_DESC = "(Landroid/view/View;Landroid/os/Bundle;)V";
    /**
     * Return type of onCreateAnimator and of its replacement hook.
     */
    private static final String ANIMATOR = "Landroid/animation/Animator;";
    /**
     * Return type of onCreateAnimation, which only the AndroidX Fragment base gets here.
     */
    private static final String ANIMATION = "Landroid/view/animation/Animation;";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        // A class matches if it is outside the androidx packages and has either Fragment base
        // among its super types.
        sensors.add(new SensorGroupImpl<>(classInfo -> !classInfo.getName().startsWith("androidx.")
                && (classInfo.getSuperTypes().contains("androidx.fragment.app.Fragment")
                || classInfo.getSuperTypes().contains("android.app.Fragment")),
                new MandatoryMethodSensorImpl(new MethodInfo("onViewCreated", ON_VIEW_CREATED_DESC, Opcodes.ACC_PUBLIC, null, null),
                        new StartMethodTransformation(hook(INSTRUMENTOR_API, "fragmentViewCreated",
                                "(Ljava/lang/Object;Landroid/view/View;Landroid/os/Bundle;)V"), (instructions, index) -> {
                            // The hook is static and takes the fragment first, so slot 0 (this) is
                            // pushed before the arguments.
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            // View and Bundle are references taking one slot each, so they are at
                            // index and index + 1.
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, index));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, index + 1));
                        }))));
        // AndroidX fragments: the animation hooks call getContext on
        // androidx/fragment/app/Fragment.
        sensors.add(new SensorGroupImpl<>(fragmentOf("androidx.fragment.app.Fragment"),
                animationSensor("androidx/fragment/app/Fragment", "onCreateAnimation", "onCreateFragmentAnimation", ANIMATION),
                animationSensor("androidx/fragment/app/Fragment", "onCreateAnimator", "onCreateFragmentAnimator", ANIMATOR)));
        // Platform fragments have only onCreateAnimator instrumented, with getContext resolved on
        // android/app/Fragment.
        sensors.add(new SensorGroupImpl<>(fragmentOf("android.app.Fragment"),
                animationSensor("android/app/Fragment", "onCreateAnimator", "onCreateFragmentAnimator", ANIMATOR)));
        return new LifecycleSubTransformer("SessionReplayFragmentTransformer", sensors);
    }

    /**
     * Applies the same androidx name exclusion as the onViewCreated group, but for a single base
     * type.
     */
    private static Predicate<ClassInfo> fragmentOf(String base) {
        return classInfo -> !classInfo.getName().startsWith("androidx.") && classInfo.getSuperTypes().contains(base);
    }

    /**
     * onCreateAnimation/onCreateAnimator(int transit, boolean enter, int nextAnim): a null result
     * is replaced by the hook's, called with the fragment, the arguments and the fragment's context.
     */
    private static MandatoryMethodSensor animationSensor(String fragment, String name, String hookName, String type) {
        // The inserted code expects the returned reference on top of the stack. DUP makes [r, r];
        // IFNONNULL pops one and, if r is non-null, jumps to keep with [r] left, so r is returned
        // unchanged. Otherwise POP empties the stack and the hook result becomes the only value
        // returned.
        MethodTransformation transformation = (methodNode, index) -> TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            LabelNode keep = new LabelNode();
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, keep));
            instructions.add(new InsnNode(Opcodes.POP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // transit, enter and nextAnim each take one slot; the boolean is also loaded with
            // ILOAD. They are at index, index + 1 and index + 2.
            instructions.add(new VarInsnNode(Opcodes.ILOAD, index));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, index + 1));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, index + 2));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // INVOKEVIRTUAL on the given base class. Its Context is the hook's last argument,
            // after the fragment and the three ints.
            instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, fragment, "getContext", "()Landroid/content/Context;", false));
            // The hook returns the same type as the instrumented method (Animation or Animator),
            // so the substituted value fits the return instruction.
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, INSTRUMENTOR_API, hookName,
                    "(Ljava/lang/Object;IZILandroid/content/Context;)" + type, false));
            // Both paths meet here with exactly one reference on the stack: the original non-null
            // result or the hook's result.
            instructions.add(keep);
        });
        // For example, onCreateAnimation gets the descriptor
        // (IZI)Landroid/view/animation/Animation;.
        return new MandatoryMethodSensorImpl(new MethodInfo(name, "(IZI)" + type, Opcodes.ACC_PUBLIC, null, null), transformation);
    }
}
