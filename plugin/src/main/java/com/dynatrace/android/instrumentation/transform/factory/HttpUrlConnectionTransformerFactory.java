/*
 * Builds a default sub-transformer that redirects calls on HttpURLConnection and URLConnection to
 * static methods of the same name on the agent's Callback class. Each callback descriptor adds the
 * receiver as an extra first parameter, so the operands already on the stack become the callback's
 * arguments unchanged. There are three sensor groups. The HttpURLConnection group is matched by
 * resolving that class and also reports each constructed connection. The URLConnection group is
 * matched by exact name. The URL group reports connections returned by openConnection.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    /**
     * Dotted names are used for resolution and name matching, and dotToSlash converts them
     * wherever an instruction owner is needed.
     */
    private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";
    private static final String URL_CONNECTION = "java.net.URLConnection";
    private static final String URL = "java.net.URL";

    /**
     * Kept in internal slash form because it is written as the owner of generated method
     * instructions.
     */
    private static final String DYNATRACE_INSTRUMENTATION_CALLBACK =
            Utils.dotToSlash("com.dynatrace.android.callback.Callback");

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // No method sensors are used; every change is made at individual call instructions.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateHttpUrlConnectionSensors(classResolver));
        instructionSensors.add(generateUrlConnectionSensors());
        instructionSensors.add(generateUrlSensors());

        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    /**
     * Holds a freshly built set of tagging sensors, the HttpURLConnection-owned replacements and
     * the constructor hook, in that order.
     */
    private SensorGroup<InstructionSensor> generateHttpUrlConnectionSensors(ClassResolver classResolver) {
        List<InstructionSensor> instructionSensors = new ArrayList<>();

        instructionSensors.addAll(generateTaggingSensors());

        instructionSensors.addAll(generateMonitoringSensorsHttpUrlConnection());

        // Keyed only by the name <init>, so it fires after constructor invocations with any
        // descriptor. DUP adds one reference and newInstance consumes one and returns void, so the
        // inserted code leaves the stack as it was.
        InstructionSensor constructorInstrumentationSensor = new InsertAfterInstructionSensor("<init>", (instructions) -> {
            // duplicate the created connection on the stack for the call to the callback method
            instructions.add(new InsnNode(Opcodes.DUP));

            // generate the method instruction node for the newInstance callback
            instructions.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                    DYNATRACE_INSTRUMENTATION_CALLBACK,
                    "newInstance",
                    "(Ljava/net/HttpURLConnection;)V")));
        });
        instructionSensors.add(constructorInstrumentationSensor);

        // Unlike the other two groups, this one identifies its classes through
        // classResolver.resolveClass rather than a plain name comparison.
        return new SensorGroupImpl<>(classResolver.resolveClass(HTTP_URL_CONNECTION), instructionSensors);
    }

    /**
     * The predicate compares the candidate's getName() with the dotted URLConnection name exactly.
     */
    private SensorGroup<InstructionSensor> generateUrlConnectionSensors() {
        List<InstructionSensor> instructionSensors = new ArrayList<>();

        instructionSensors.addAll(generateTaggingSensors());

        instructionSensors.addAll(generateMonitoringSensorsUrlConnection());

        return new SensorGroupImpl<>(otherClassInfo -> URL_CONNECTION.equals(otherClassInfo.getName()), instructionSensors);
    }

    /**
     * A call site records the static type it was compiled against as the owner, so connect,
     * getInputStream and getOutputStream are listed both here and with URLConnection as owner.
     */
    private List<InstructionSensor> generateMonitoringSensorsHttpUrlConnection() {
        String methodOwner = Utils.dotToSlash(HTTP_URL_CONNECTION);

        return Arrays.asList(
                buildReplaceInstructionSensor(methodOwner, "connect", "()V",
                        "(Ljava/net/HttpURLConnection;)V"),
                buildReplaceInstructionSensor(methodOwner, "getResponseCode", "()I",
                        "(Ljava/net/HttpURLConnection;)I"),
                buildReplaceInstructionSensor(methodOwner, "getResponseMessage", "()Ljava/lang/String;",
                        "(Ljava/net/HttpURLConnection;)Ljava/lang/String;"),
                buildReplaceInstructionSensor(methodOwner, "getInputStream", "()Ljava/io/InputStream;",
                        "(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;"),
                buildReplaceInstructionSensor(methodOwner, "getErrorStream", "()Ljava/io/InputStream;",
                        "(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;"),
                buildReplaceInstructionSensor(methodOwner, "getOutputStream", "()Ljava/io/OutputStream;",
                        "(Ljava/net/HttpURLConnection;)Ljava/io/OutputStream;")
        );
    }

    /**
     * Only the three lifecycle calls; response code, message and error stream are declared by
     * HttpURLConnection, not URLConnection.
     */
    private List<InstructionSensor> generateMonitoringSensorsUrlConnection() {
        String methodOwner = Utils.dotToSlash(URL_CONNECTION);

        return Arrays.asList(
                buildReplaceInstructionSensor(methodOwner, "connect", "()V",
                        "(Ljava/net/URLConnection;)V"),
                buildReplaceInstructionSensor(methodOwner, "getInputStream", "()Ljava/io/InputStream;",
                        "(Ljava/net/URLConnection;)Ljava/io/InputStream;"),
                buildReplaceInstructionSensor(methodOwner, "getOutputStream", "()Ljava/io/OutputStream;",
                        "(Ljava/net/URLConnection;)Ljava/io/OutputStream;")
        );
    }

    /**
     * Every entry has URLConnection as its owner, even when used in the HttpURLConnection group;
     * the overloads of getContent and getHeaderField are told apart by their descriptors.
     */
    private List<InstructionSensor> generateTaggingSensors() {
        String methodOwner = Utils.dotToSlash(URL_CONNECTION);

        return Arrays.asList(
                    buildReplaceInstructionSensor(methodOwner, "getContentLength", "()I",
                            "(Ljava/net/URLConnection;)I"),
                    buildReplaceInstructionSensor(methodOwner, "getContentLengthLong", "()J",
                            "(Ljava/net/URLConnection;)J"),
                    buildReplaceInstructionSensor(methodOwner, "getContentType", "()Ljava/lang/String;",
                            "(Ljava/net/URLConnection;)Ljava/lang/String;"),
                    buildReplaceInstructionSensor(methodOwner, "getContentEncoding", "()Ljava/lang/String;",
                            "(Ljava/net/URLConnection;)Ljava/lang/String;"),
                    buildReplaceInstructionSensor(methodOwner, "getExpiration", "()J",
                            "(Ljava/net/URLConnection;)J"),
                    buildReplaceInstructionSensor(methodOwner, "getDate", "()J",
                            "(Ljava/net/URLConnection;)J"),
                    buildReplaceInstructionSensor(methodOwner, "getLastModified", "()J",
                            "(Ljava/net/URLConnection;)J"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderField", "(Ljava/lang/String;)Ljava/lang/String;",
                            "(Ljava/net/URLConnection;Ljava/lang/String;)Ljava/lang/String;"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderFields", "()Ljava/util/Map;",
                            "(Ljava/net/URLConnection;)Ljava/util/Map;"),
                    buildReplaceInstructionSensor(methodOwner, "getContent", "()Ljava/lang/Object;",
                            "(Ljava/net/URLConnection;)Ljava/lang/Object;"),
                    buildReplaceInstructionSensor(methodOwner, "getContent", "([Ljava/lang/Class;)Ljava/lang/Object;",
                            "(Ljava/net/URLConnection;[Ljava/lang/Class;)Ljava/lang/Object;"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderField", "(I)Ljava/lang/String;",
                            "(Ljava/net/URLConnection;I)Ljava/lang/String;"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderFieldKey", "(I)Ljava/lang/String;",
                            "(Ljava/net/URLConnection;I)Ljava/lang/String;"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderFieldInt", "(Ljava/lang/String;I)I",
                            "(Ljava/net/URLConnection;Ljava/lang/String;I)I"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderFieldLong", "(Ljava/lang/String;J)J",
                            "(Ljava/net/URLConnection;Ljava/lang/String;J)J"),
                    buildReplaceInstructionSensor(methodOwner, "getHeaderFieldDate", "(Ljava/lang/String;J)J",
                            "(Ljava/net/URLConnection;Ljava/lang/String;J)J")
        );
    }

    /**
     * The instrumented descriptor must equal the original with the receiver type prepended, or the
     * operands at the call site no longer fit the replacement static call.
     */
    private InstructionSensor buildReplaceInstructionSensor(String methodOwner, String methodName, String originalMethodDescriptor, String instrumentedMethodDescriptor) {
        return new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(methodOwner, methodName, originalMethodDescriptor),
                MethodInstruction.createStaticMethodInstruction(DYNATRACE_INSTRUMENTATION_CALLBACK, methodName,
                        instrumentedMethodDescriptor));
    }

    /**
     * One instruction factory serves both openConnection overloads, since each leaves a
     * URLConnection on top of the stack, and the caller still receives it after the inserted DUP
     * and the void callback.
     */
    private SensorGroup<InstructionSensor> generateUrlSensors() {
        TransformerUtils.InstructionFactory addUrlConnectionCallInstructions = (instructions) -> {
            // duplicate the returned URLConnection reference for the call to the callback method
            instructions.add(new InsnNode(Opcodes.DUP));

            // generate the method instruction node for the openConnection callback
            instructions.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                    DYNATRACE_INSTRUMENTATION_CALLBACK,
                    "openConnection",
                    "(Ljava/net/URLConnection;)V")));
        };

        // These insert-after sensors keep the original openConnection call and add code after it,
        // whereas the connection groups replace calls entirely.
        return new SensorGroupImpl<>(otherClassInfo -> URL.equals(otherClassInfo.getName()),
                new InsertAfterInstructionSensor(MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(URL), "openConnection", "()Ljava/net/URLConnection;"), addUrlConnectionCallInstructions),
                new InsertAfterInstructionSensor(MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(URL), "openConnection", "(Ljava/net/Proxy;)Ljava/net/URLConnection;"), addUrlConnectionCallInstructions));
    }
}
