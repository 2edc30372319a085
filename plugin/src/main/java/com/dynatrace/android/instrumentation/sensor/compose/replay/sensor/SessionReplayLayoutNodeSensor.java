/*
 * Hooks LayoutNode's dispatchOnPositionedCallbacks$ui_release so that a static
 * dispatchOnPositionedCallbacks(LayoutInfo) call into the resolved instrumentor API class runs
 * once the method reaches its final return. The constructor resolves that class name once through
 * ComposeUi. getSensors returns a single immutable sensor whose transformation walks the method's
 * instructions and splices the call in before the last return.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SessionReplayLayoutNodeSensor implements SensorGroup<MethodSensor> {

    private static final String LAYOUT_NODE_SOURCE = "androidx.compose.ui.node.LayoutNode";

    /**
     * The name carries Kotlin's internal-visibility suffix, so the match depends on it appearing
     * exactly so in the compiled LayoutNode.
     */
    private static final String DISPATCH_METHOD_NAME = "dispatchOnPositionedCallbacks$ui_release";
    private static final String DISPATCH_METHOD_DESCRIPTION = "()V";
    private final String resolvedInstrumentorApi;

    public SessionReplayLayoutNodeSensor(ClassResolver classResolver) {
        this.resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }


    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return LAYOUT_NODE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(generateDispatchOnPositionedCallbacksSensor());
    }

    private MethodSensor generateDispatchOnPositionedCallbacksSensor() {
        MethodInfo dispatchMethodInfo = new MethodInfo(
                DISPATCH_METHOD_NAME, DISPATCH_METHOD_DESCRIPTION, ACC_PUBLIC | ACC_FINAL, null, new ArrayList<>()
        );

        // Calls the instrumentor API before the last return instruction of the method
        MethodTransformation dispatchOnPositionedCallbacksTransformation = (method, startParameterIndex) -> {
            // A new InsnList is built for each transformed method because ASM's insertBefore moves
            // the list's nodes into method.instructions and leaves the list empty.
            InsnList instructions = new InsnList();

            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Utils.dotToSlash(this.resolvedInstrumentorApi), "dispatchOnPositionedCallbacks", "(Landroidx/compose/ui/layout/LayoutInfo;)V", false));

            // Collects every return opcode first, then inserts only before the last one in
            // instruction order, so earlier return paths do not get the call; if the method has no
            // return instruction, get(-1) throws IndexOutOfBoundsException.
            List<AbstractInsnNode> returnInstructions = new ArrayList<>();
            for (AbstractInsnNode instruction : method.instructions) {
                if (TransformerUtils.isReturnInstruction(instruction)) {
                    returnInstructions.add(instruction);
                }
            }

            method.instructions.insertBefore(returnInstructions.get(returnInstructions.size() - 1), instructions);
        };

        return new MethodSensorImpl(dispatchMethodInfo, dispatchOnPositionedCallbacksTransformation);
    }
}
