package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Auto start: replaces the body of a String getter of the configuration preset with
 * "return value", so that the agent starts with the application id and beacon URL of the build
 * configuration.
 */
public class AutoStartTransformation implements MethodTransformation {

    private static final String STRING_DESC = "()Ljava/lang/String;";

    private final String value;

    public AutoStartTransformation(String value) {
        this.value = value;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        methodNode.instructions.add(value == null ? new InsnNode(ACONST_NULL) : new LdcInsnNode(value));
        methodNode.instructions.add(new InsnNode(ARETURN));
    }

    /**
     * The preset getters the auto start configuration sets: the application id and, for SaaS, the
     * beacon URL.
     */
    public static List<MethodSensor> generateSensors(BuilderConfiguration configuration) {
        List<MethodSensor> sensors = new ArrayList<>();
        sensors.add(new MethodSensorImpl(new MethodInfo("getApplicationId", STRING_DESC, ACC_PUBLIC, null, null),
                new AutoStartTransformation(configuration.getApplicationId())));
        sensors.add(new MethodSensorImpl(new MethodInfo("getBeaconUrl", STRING_DESC, ACC_PUBLIC, null, null),
                new AutoStartTransformation(configuration.isSaas() ? configuration.getBeaconUrl() : null)));
        return sensors;
    }

    /**
     * The auto start settings of the variant.
     */
    public static class BuilderConfiguration implements Serializable {

        private final String applicationId;
        private final String beaconUrl;
        private final boolean isSaas;

        public BuilderConfiguration(String applicationId, String beaconUrl, boolean isSaas) {
            this.applicationId = applicationId;
            this.beaconUrl = beaconUrl;
            this.isSaas = isSaas;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getBeaconUrl() {
            return beaconUrl;
        }

        public boolean isSaas() {
            return isSaas;
        }
    }
}
