package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

/**
 * OkHttp web requests: every OkHttpClient.Builder the app creates is handed to
 * Callback.newInstance(OkHttpClient.Builder) right after its constructor, so that the agent can
 * add its interceptor before the client is built.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

    private static final String OK_HTTP_CLIENT_BUILDER = "okhttp3.OkHttpClient$Builder";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(new SensorGroupImpl<>(classResolver.resolveClass(OK_HTTP_CLIENT_BUILDER),
                new InsertAfterInstructionSensor("<init>", instructions -> {
                    // the created builder stays on the stack for the code that follows
                    instructions.add(new InsnNode(Opcodes.DUP));
                    instructions.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                            CallSiteHooks.CALLBACK, "newInstance", "(L" + Utils.dotToSlash(OK_HTTP_CLIENT_BUILDER) + ";)V")));
                })));
        return new DefaultSubTransformer("OkHttpTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }
}
