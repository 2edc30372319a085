/*
 * Replaces the slider's value change finished function at method start with a
 * SliderComposeCallback built from that function, the component name and the semantics flag. The
 * wrapper is stored back into the same slot, so the rest of the body uses it.
 * ComposeRangeSliderTransformation changes only the name, through getComponentName.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Material Slider: at method start the value change finished function (slot 6, null when the app
 * gives none) is replaced by a SliderComposeCallback that reports the finished change as a user
 * action and then calls it.
 */
public class ComposeSliderTransformation implements MethodTransformation {

    private static final String CALLBACK = "com/dynatrace/android/compose/SliderComposeCallback";
    /**
     * An absolute slot, not offset from startParameterIndex.
     */
    private static final int ON_VALUE_CHANGE_FINISHED = 6;

    private final boolean useSemantics;

    public ComposeSliderTransformation(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    protected String getComponentName() {
        return "Slider";
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // NEW and DUP leave two references; the constructor consumes one together with the
            // three arguments, and the other is stored back into slot 6. The slot is not checked
            // for null before wrapping.
            instructions.add(new TypeInsnNode(NEW, CALLBACK));
            instructions.add(new InsnNode(DUP));
            instructions.add(new VarInsnNode(ALOAD, ON_VALUE_CHANGE_FINISHED));
            instructions.add(new LdcInsnNode(getComponentName()));
            instructions.add(new InsnNode(useSemantics ? ICONST_1 : ICONST_0));
            instructions.add(new MethodInsnNode(INVOKESPECIAL, CALLBACK, "<init>",
                    "(Lkotlin/jvm/functions/Function0;Ljava/lang/String;Z)V", false));
            instructions.add(new VarInsnNode(ASTORE, ON_VALUE_CHANGE_FINISHED));
        });
    }
}
