package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

/** This class is responsible for collecting semantics information through the accessibility delegate. */
public class ComposeAccessibilityNodeTransformation extends ComposeBaseAccessibilityNodeTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int nextIndex) {
        // Injected at method start. This variant expects the outer semantics node typed as
        // SemanticsModifierNode.
        TransformerUtils.insertAtMethodStart(methodNode, insnList -> transform(insnList, "getCurrentSemanticsNodes", "()Landroidx/compose/ui/node/SemanticsModifierNode;"));
    }
}
