/*
 * Adds a call at the start of dispatchTouchEvent in the Compose popup classes that
 * ComposePopupUserInteractionTransformation selects. The call hands the view and its MotionEvent
 * to InstrumentorComposeApi. The transformation is wrapped in a ComposeSubTransformer, which is
 * not given the class resolver.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay.compose;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.ComposePopupUserInteractionTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Session Replay, Compose: a Compose popup is a window of its own, so its touches are handed to
 * InstrumentorComposeApi.onComposePopupTouchEvent(popup, event) from PopupLayout.dispatchTouchEvent
 * (added where PopupLayout does not override it).
 */
public class SessionReplayComposePopupTouchTransformFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // The list holds only this one transformation, and the resolver argument goes unused.
        return new ComposeSubTransformer("SessionReplayComposePopupTouchTransformer", List.of(new PopupTouchTransformation()));
    }

    private static class PopupTouchTransformation extends ComposePopupUserInteractionTransformation {

        /**
         * Returns true only when the method was changed, and false for every other method.
         */
        @Override
        public boolean transformMethod(MethodNode node) {
            // Both the name and the descriptor must match, so a dispatchTouchEvent with any other
            // signature is left alone.
            if (!"dispatchTouchEvent".equals(node.name) || !"(Landroid/view/MotionEvent;)Z".equals(node.desc)) {
                return false;
            }
            TransformerUtils.insertAtMethodStart(node, instructions -> {
                // Slot 0 is this, the popup view, which fills the View parameter of the callback.
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // Slot 1 is the MotionEvent argument. The callback returns void, so the stack is
                // empty again and the original body then runs unchanged.
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "com/dynatrace/android/internal/api/compose/InstrumentorComposeApi", "onComposePopupTouchEvent",
                        "(Landroid/view/View;Landroid/view/MotionEvent;)V", false));
            });
            return true;
        }
    }
}
