package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

/**
 * combinedClickable-XVZzFYc: at method start the click, long click and double click functions
 * (slots 9, 7 and 8) are each wrapped in a ClickableComposeCallback, with the role from slot 5.
 */
public class ComposeCombinedClickTransformation extends ComposeClickTransformation {

    public static final String LONG_CLICK = "longClick";
    public static final String DOUBLE_CLICK = "doubleClick";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        wrapClickFunctions(methodNode, 9, 7, 8, 5);
    }

    protected void wrapClickFunctions(MethodNode methodNode, int onClick, int onLongClick, int onDoubleClick, int role) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            setInstructionsForClickListener(instructions, onClick, CLICK, role);
            setInstructionsForClickListener(instructions, onLongClick, LONG_CLICK, role);
            setInstructionsForClickListener(instructions, onDoubleClick, DOUBLE_CLICK, role);
        });
    }
}
