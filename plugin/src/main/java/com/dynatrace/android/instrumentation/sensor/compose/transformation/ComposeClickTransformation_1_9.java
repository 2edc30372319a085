/*
 * Emits the same click wrapping as its base class, but reads the click function from slot 5 and
 * the role from slot 3.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

public class ComposeClickTransformation_1_9 extends ComposeClickTransformation implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> setInstructionsForClickListener(instructions, 5, CLICK, 3));
    }
}
