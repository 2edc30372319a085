package com.dynatrace.android.instrumentation.sensor.compose.replay.util;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

public final class Utils {

    private Utils() {
    }

    /**
     * Local variable slot of the first parameter of the method whose type has the given descriptor
     * (e.g. "Landroidx/compose/ui/Modifier;"), or -1 when the method has no such parameter.
     */
    public static int getIndexOfParam(MethodNode methodNode, String typeDesc) {
        int slot = (methodNode.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type type : Type.getArgumentTypes(methodNode.desc)) {
            if (type.getDescriptor().equals(typeDesc)) {
                return slot;
            }
            slot += type.getSize();
        }
        return -1;
    }
}
