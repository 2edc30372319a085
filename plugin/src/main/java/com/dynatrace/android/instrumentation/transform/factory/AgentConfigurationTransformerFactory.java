/*
 * Builds a DefaultSubTransformer that has only method sensors. Its first group comes from
 * ConfigurationPresetSensorFactory for the preset configuration. When a builder configuration is
 * given, a second group holds the auto start sensors and matches only CONFIG_PRESET_CLASS.
 * mandatoryClasses reports that same class name.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the build configuration into the agent's ConfigurationPreset: its getters return the
 * configured values, and with auto start the application id and beacon URL.
 */
public class AgentConfigurationTransformerFactory implements TransformerFactory {

    /**
     * When null, no auto start group is built.
     */
    private final AutoStartTransformation.BuilderConfiguration builderConfiguration;
    private final PresetConfiguration presetConfiguration;

    /**
     * @param builderConfiguration null when auto start is disabled
     */
    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfiguration,
                                                PresetConfiguration presetConfiguration) {
        this.builderConfiguration = builderConfiguration;
        this.presetConfiguration = presetConfiguration;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        // The preset group always comes first, and DefaultSubTransformer applies groups in order,
        // so on a shared method its sensors run before the auto start sensors.
        sensors.add(new ConfigurationPresetSensorFactory(presetConfiguration).generateConfigurationPresetSensor());
        if (builderConfiguration != null) {
            // The matcher compares the class name exactly with CONFIG_PRESET_CLASS, so no other
            // class, not even a subclass by name, receives the auto start sensors.
            sensors.add(new SensorGroupImpl<>(
                    classInfo -> ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS.equals(classInfo.getName()),
                    AutoStartTransformation.generateSensors(builderConfiguration)));
        }
        // With an empty instruction sensor list, DefaultSubTransformer never scans call sites;
        // only the method sensors run.
        return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), sensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        // The same constant name that the auto start group matches.
        return List.of(ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS);
    }
}
