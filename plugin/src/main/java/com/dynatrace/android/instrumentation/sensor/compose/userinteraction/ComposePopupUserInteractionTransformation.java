/*
 * Reports touch events dispatched to a Compose PopupLayout by calling
 * UserInteractionsApi.onPopupWindowTouchEvent with the view and the event before
 * dispatchTouchEvent runs its own code. transformClass ensures the class declares
 * dispatchTouchEvent(MotionEvent), generating a pass-through override when the class only inherits
 * it. transformMethod then prepends the static call to that method. The override has to be in the
 * class before transformMethod sees its methods, since an inherited dispatch would otherwise get
 * no call.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposePopupUserInteractionTransformation implements ComposeTransformation {
    private static final String POPUP_LAYOUT_CLASS = "androidx.compose.ui.window.PopupLayout";

    private static final String USER_INTERACTIONS_API_INTERNAL = Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi");

    private static final String DISPATCH_TOUCH_EVENT_NAME = "dispatchTouchEvent";
    private static final String DISPATCH_TOUCH_EVENT_DESC = "(Landroid/view/MotionEvent;)Z";

    private static final String ON_POPUP_WINDOW_TOUCH_EVENT_DESC = "(Landroid/view/View;Landroid/view/MotionEvent;)V";

    @Override
    public boolean exactClassForInstrumentation(String instrumentationClass) {
        return POPUP_LAYOUT_CLASS.equals(instrumentationClass);
    }

    @Override
    public boolean transformClass(ClassNode node) {
        // Name and descriptor must both match, so an overload with another signature does not
        // count as present.
        boolean methodPresent = node.methods.stream().anyMatch(
                m -> DISPATCH_TOUCH_EVENT_NAME.equals(m.name) && DISPATCH_TOUCH_EVENT_DESC.equals(m.desc)
        );

        if (!methodPresent) {
            // Add an override that only delegates to super, so it can be instrumented
            MethodVisitor mv = node.visitMethod(Opcodes.ACC_PUBLIC,
                    DISPATCH_TOUCH_EVENT_NAME,
                    DISPATCH_TOUCH_EVENT_DESC,
                    null,
                    null
            );

            mv.visitCode();

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // INVOKESPECIAL on the superclass runs the parent implementation directly; a virtual
            // call would dispatch back into this override and recurse.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    node.superName,
                    DISPATCH_TOUCH_EVENT_NAME,
                    DISPATCH_TOUCH_EVENT_DESC,
                    false
            );
            mv.visitInsn(Opcodes.IRETURN);

            // Two stack slots (this and the event) and two locals (this and parameter 1).
            mv.visitMaxs(2, 2);
            mv.visitEnd();
        }

        // True only when a method was added, meaning the class was changed.
        return !methodPresent;
    }

    @Override
    public boolean transformMethod(MethodNode node) {
        if (DISPATCH_TOUCH_EVENT_NAME.equals(node.name) && DISPATCH_TOUCH_EVENT_DESC.equals(node.desc)) {
            // The injected call runs before any original code and consumes both pushed values
            // (this from slot 0, the MotionEvent from slot 1), so the original body starts with
            // the stack it expects.
            TransformerUtils.insertAtMethodStart(node, instructions -> {
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));

                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        USER_INTERACTIONS_API_INTERNAL,
                        "onPopupWindowTouchEvent",
                        ON_POPUP_WINDOW_TOUCH_EVENT_DESC,
                        false
                ));
            });

            return true;
        }

        return false;
    }
}
