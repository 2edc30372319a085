/*
 * Throws away the method's existing body and makes it build and return a new instance of the
 * provider class through its no-argument constructor.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Makes ConfigurationPreset.getSessionReplayComponentProvider() return a new Session Replay
 * component provider, so that the agent hands its events to Session Replay.
 */
public class SessionReplayComponentProviderSensor implements MethodTransformation {

    private static final String PROVIDER = "com/dynatrace/android/sessionreplay/core/manager/SessionReplayComponentProviderImpl";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        // Clearing first drops the old body with its return paths, so only the new sequence runs.
        instructions.clear();
        instructions.add(new TypeInsnNode(NEW, PROVIDER));
        // The duplicate reference is needed because INVOKESPECIAL consumes one for the constructor
        // call, leaving the other for ARETURN.
        instructions.add(new InsnNode(DUP));
        instructions.add(new MethodInsnNode(INVOKESPECIAL, PROVIDER, "<init>", "()V", false));
        instructions.add(new InsnNode(ARETURN));
    }
}
