/*
 * Reuses the instruction sequence of ComposeNodeTransformation_1_5 and changes only method names.
 * Each call it emits has $ui_release renamed to $ui, and the coordinator accessor name is returned
 * directly as getCoordinator$ui.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Same bytecode as 1_5; the internal accessors of UI 1.10 use the $ui suffix instead of
 * $ui_release.
 */
public class ComposeNodeTransformation_1_10 extends ComposeNodeTransformation_1_5 {

    @Override
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList insnList, int index) {
        InsnList instructions = new InsnList();
        // The parent writes into a private list, so the renaming reaches only the inserted calls
        // and never the method's own instructions.
        super.obtainAndStoreConfigurationInSemanticsManager(instructions, index);
        for (AbstractInsnNode node : instructions) {
            if (node instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) node;
                call.name = call.name.replace("$ui_release", "$ui");
            }
        }
        insnList.add(instructions);
    }

    @Override
    protected String getCoordinatorMethodName() {
        return "getCoordinator$ui";
    }
}
