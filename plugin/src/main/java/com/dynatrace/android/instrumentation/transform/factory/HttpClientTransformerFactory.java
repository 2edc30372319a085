/*
 * Builds a DefaultSubTransformer with one instruction sensor group for the resolved
 * DefaultHttpClient class and no method sensors. Its single sensor acts on constructor calls and
 * inserts code right after each one. DefaultSubTransformer does not offer a constructor's own this
 * or super initialization call, so only calls that create an object are rewritten.
 */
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
 * Apache HttpClient web requests: every DefaultHttpClient the app creates is handed to
 * Callback.newInstance(DefaultHttpClient) right after its constructor, which registers the
 * request tagging interceptor.
 */
public class HttpClientTransformerFactory implements TransformerFactory {

    private static final String DEFAULT_HTTP_CLIENT = "org.apache.http.impl.client.DefaultHttpClient";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        // The class is resolved through the given resolver each time a transformer is generated;
        // the group then decides which call owners match.
        instructionSensors.add(new SensorGroupImpl<>(classResolver.resolveClass(DEFAULT_HTTP_CLIENT),
                new InsertAfterInstructionSensor("<init>", instructions -> {
                    // After the constructor call, the initialized reference is on the stack. DUP
                    // gives the hook its own copy, so the original stays for the code that
                    // follows.
                    instructions.add(new InsnNode(Opcodes.DUP));
                    // The descriptor is built from the dotted name, giving
                    // (Lorg/apache/http/impl/client/DefaultHttpClient;)V; the hook returns void,
                    // so nothing needs to be popped.
                    instructions.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                            CallSiteHooks.CALLBACK, "newInstance", "(L" + Utils.dotToSlash(DEFAULT_HTTP_CLIENT) + ";)V")));
                })));
        // An empty method sensor list means only call sites change.
        return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }
}
