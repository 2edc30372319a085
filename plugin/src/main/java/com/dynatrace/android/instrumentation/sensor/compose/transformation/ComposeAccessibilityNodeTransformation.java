/*
 * Injects code at the start of the transformed method that clears the configuration held by
 * SemanticsManager. When the semantics entry for the int id in slot 1 exists and its outer node
 * has a coordinator, the code then stores that node's semantics configuration. All bytecode comes
 * from the inherited transform; this class only supplies member names and descriptors.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

public class ComposeAccessibilityNodeTransformation extends ComposeBaseAccessibilityNodeTransformation {

    /**
     * Inserts at method start:
     *          SemanticsManager.INSTANCE.setConfiguration(null);
     *
     *          SemanticsNodeWithAdjustedBounds semNodeAdjBounds = getCurrentSemanticsNodes().get(Integer.valueOf(id));
     *          if(semNodeAdjBounds != null) {
     *              SemanticsModifierNode semanticsNode = semNodeAdjBounds.getSemanticsNode().getOuterSemanticsNode$ui_release();
     *              if(semanticsNode.getNode().getCoordinator$ui_release() != null) {
     *                  SemanticsManager.INSTANCE.setConfiguration(new SemanticsNode(semanticsNode, true, null, 4, null).getConfig());
     *              }
     *          }
     *
     *          //rest of method...
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Passes the Map-returning getCurrentSemanticsNodes and a SemanticsModifierNode-typed
        // outer node. The inherited boxed Map.get lookup and the SemanticsNode constructor path
        // are therefore used unchanged.
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> transform(instructions,
                        "getCurrentSemanticsNodes",
                        "()Ljava/util/Map;",
                        "()Landroidx/compose/ui/node/SemanticsModifierNode;",
                        "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"
                ));
    }
}
