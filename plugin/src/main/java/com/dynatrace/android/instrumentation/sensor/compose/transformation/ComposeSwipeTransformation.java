/*
 * Reports flings of a swipeable state: a static call to SwipeableComposeCallback.onPerformFling at
 * method start receives this, the velocity and the semantics flag.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * SwipeableState.performFling: the fling (a swipe the user ended) is reported with the state and
 * the velocity at method start.
 */
public class ComposeSwipeTransformation implements MethodTransformation {

    private final boolean useSemantics;

    public ComposeSwipeTransformation(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // Slot 0 is the receiver, so this must be an instance method. The velocity is the
            // float first parameter at startParameterIndex, which is 1 here.
            instructions.add(new VarInsnNode(ALOAD, 0));
            instructions.add(new VarInsnNode(FLOAD, startParameterIndex));
            // The flag is fixed as a constant when the method is instrumented.
            instructions.add(new InsnNode(useSemantics ? ICONST_1 : ICONST_0));
            instructions.add(new MethodInsnNode(INVOKESTATIC, "com/dynatrace/android/compose/SwipeableComposeCallback",
                    "onPerformFling", "(Ljava/lang/Object;FZ)V", false));
        });
    }
}
