/*
 * Instruments Compose's OnPositionedDispatcher so that each call to its onNodePositioned method
 * first reports the positioned node to the instrumentor API. The single sensor targets the public
 * final onNodePositioned(LayoutNode) method. It prepends bytecode that reads the node's children
 * and converts them with toSemanticsIdList. It then passes the node, cast to LayoutInfo, together
 * with that list to a static onNodePositioned callback. The constructor resolves both the
 * instrumentor class and the children getter's name from the ClassResolver, so an instance fits
 * only the Compose UI version it was built for.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SessionReplayOnPositionedDispatcherSensor implements SensorGroup<MethodSensor> {

    private static final String POSITIONED_DISPATCHER_SOURCE = "androidx.compose.ui.node.OnPositionedDispatcher";
    private static final String NODE_POSITIONED_METHOD_NAME = "onNodePositioned";
    private static final String NODE_POSITIONED_METHOD_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    /**
     * Dotted class name; Utils.dotToSlash converts it wherever it becomes the owner of a bytecode
     * call.
     */
    private final String resolvedInstrumentorApi;
    /**
     * The inserted INVOKEVIRTUAL names this method on LayoutNode, so it must match the member
     * actually present in the instrumented Compose UI library.
     */
    private final String childrenMethodName;

    public SessionReplayOnPositionedDispatcherSensor(ClassResolver classResolver) {
        resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
        // The internal member carries the module suffix "$ui" from V1_10 on, "$ui_release" before.
        childrenMethodName = ComposeUi.getVersion(classResolver).isLaterOrEqual(ComposeUiVersion.V1_10) ? "getChildren$ui" : "getChildren$ui_release";
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // Matches by exact dotted class name only, so subclasses are not selected by this check.
        return POSITIONED_DISPATCHER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return Collections.singletonList(generateOnNodePositionedSensor());
    }

    private MethodSensor generateOnNodePositionedSensor() {
        MethodInfo methodInfo =
                new MethodInfo(
                        NODE_POSITIONED_METHOD_NAME,
                        NODE_POSITIONED_METHOD_DESCRIPTION,
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                        null,
                        new ArrayList<>());
        // Every value the inserted code pushes is consumed by the final static call, so the
        // operand stack is empty again when the original method body starts.
        MethodTransformation onNodePositionedTransformation = (methodNode, startParameterIndex) -> TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex)); // layoutNode
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "androidx/compose/ui/node/LayoutNode",
                            childrenMethodName,
                            "()Ljava/util/List;",
                            false)); // layoutNode.getChildren$ui()
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            Utils.dotToSlash(resolvedInstrumentorApi),
                            "toSemanticsIdList",
                            "(Ljava/util/List;)Ljava/util/List;",
                            false
                    ));
            instructions.add(
                    new VarInsnNode(Opcodes.ALOAD, startParameterIndex)); // dispatcher param (LayoutNode)
            instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "androidx/compose/ui/layout/LayoutInfo"));
            // Stack trace: after toSemanticsIdList the stack holds [ids], the second load gives
            // [ids, node], the cast gives [ids, LayoutInfo], and SWAP reorders this to
            // [LayoutInfo, ids] to match the callback's parameter order.
            instructions.add(new InsnNode(Opcodes.SWAP));
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    Utils.dotToSlash(resolvedInstrumentorApi),
                    NODE_POSITIONED_METHOD_NAME,
                    "(Landroidx/compose/ui/layout/LayoutInfo;Ljava/util/List;)V",
                    false
            ));
        });
        return new MethodSensorImpl(methodInfo, onNodePositionedTransformation);
    }
}
