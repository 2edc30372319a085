package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Marks the layout of every LazyColumn/LazyRow as a table: a DTTableModifier is chained onto the
 * modifier the lazy list builds for its layout, so its items' attach and detach reach the table
 * reload handling.
 */
public class SessionReplayLazyListSensor implements SensorGroup<MethodSensor> {

    private static final String LAZY_LIST_SOURCE = "androidx.compose.foundation.lazy.LazyListKt";
    private static final String LAZY_LIST_FUNCTION_NAME = "LazyList";
    private static final String MODIFIER = "androidx/compose/ui/Modifier";
    private static final String THEN_DESCRIPTION = "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;";

    private final String tableModifier;

    public SessionReplayLazyListSensor(ClassResolver classResolver) {
        tableModifier = ComposeUi.getVersionPackage(classResolver) + "/model/DTTableModifier";
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return LAZY_LIST_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(new MethodSensor() {
            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                return LAZY_LIST_FUNCTION_NAME.equals(methodName) && desc.startsWith("(L" + MODIFIER + ";");
            }

            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {
                addTableModifier(methodNode);
            }
        });
    }

    /**
     * The modifier parameter itself stays as it is (the restart lambda of the composable passes it
     * on, so a chained parameter would grow on every restart): the first then() of the method, the
     * start of the layout's modifier chain, gets .then(new DTTableModifier()) after it.
     */
    private void addTableModifier(MethodNode methodNode) {
        for (AbstractInsnNode node : methodNode.instructions) {
            if (node instanceof MethodInsnNode && MODIFIER.equals(((MethodInsnNode) node).owner)
                    && "then".equals(((MethodInsnNode) node).name)) {
                InsnList list = new InsnList();
                list.add(new TypeInsnNode(Opcodes.NEW, tableModifier));
                list.add(new InsnNode(Opcodes.DUP));
                list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, tableModifier, "<init>", "()V", false));
                list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, MODIFIER, "then", THEN_DESCRIPTION, true));
                methodNode.instructions.insert(node, list);
                return;
            }
        }
    }
}
