/*
 * Builds a sensor group that targets the agent's configuration preset class and supplies
 * configured values to its getters. generateConfigurationPresetSensor pairs a class filter with
 * the list from getMethodList. The filter is an exact equality check against CONFIG_PRESET_CLASS.
 * Each list entry pairs a public no-argument getter, identified by name and JVM descriptor, with a
 * transformation. That transformation hands the getter's instruction list, plus a value read from
 * the shared PresetConfiguration, to a Utils replace helper. Every value is read when its
 * transformation runs, except the session replay flag, which is read once while the list is built.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;

import java.util.ArrayList;
import java.util.List;

import static com.dynatrace.android.instrumentation.util.Utils.dotToSlash;
import static com.dynatrace.android.instrumentation.util.Utils.replaceEnumGetterInstructions;
import static com.dynatrace.android.instrumentation.util.Utils.replaceGetterInstructions;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

public class ConfigurationPresetSensorFactory {
	
	/**
	 * Compared in dotted form against classInfo.getName(), so only a class whose reported name
	 * equals this string exactly is selected; INSTRUMENTATION_FLAVOR_CLASS, by contrast, is
	 * converted to slash form wherever it goes into a descriptor or owner name.
	 */
	public static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";
	public static final String INSTRUMENTATION_FLAVOR_CLASS = "com.dynatrace.agent.common.InstrumentationFlavor";
	
	/**
	 * JVM method descriptor for a no-argument method returning the flavor type: "()L", the
	 * slash-separated class name, then ";". The descriptors below use the same format: "()I"
	 * returns int, "()Z" boolean, "()[Ljava/lang/String;" a String array.
	 */
	public static final String INSTR_FLAVOR_DESC = "()L" + dotToSlash(INSTRUMENTATION_FLAVOR_CLASS) + ";";
	public static final String INT_DESC = "()I";
	public static final String BOOLEAN_DESC = "()Z";
	public static final String STRING_ARRAY_DESC = "()[Ljava/lang/String;";
	public static final String SR_COMPONENT_PROV_DESC = "()Lcom/dynatrace/android/agent/SessionReplayComponentProvider;";
	
	/**
	 * Shared by every transformation lambda in getMethodList; values are pulled from it each time
	 * a transformation runs rather than captured when the list is built.
	 */
	private final PresetConfiguration presetConfig;

	public ConfigurationPresetSensorFactory(PresetConfiguration config) {
		this.presetConfig = config;
	}
	
	/**
	 * Each call returns a new group with a newly built method list, so the session replay flag is
	 * evaluated again on every call.
	 */
	public SensorGroup<MethodSensor> generateConfigurationPresetSensor() {
		
		return new SensorGroupImpl<>(
		
			classInfo -> CONFIG_PRESET_CLASS.equals(classInfo.getName()),
			getMethodList()
		);
	}
	
	/**
	 * Builds one sensor per preset getter, keyed by the name and descriptor from findGetter. When
	 * adding entries, keep the descriptor and the supplied value type in step: INT_DESC with an
	 * int, BOOLEAN_DESC with a boolean, STRING_ARRAY_DESC with a String[].
	 */
	private List<MethodSensor> getMethodList() {
		List<MethodSensor> list = new ArrayList<>();
		
		list.add(new MethodSensorImpl(
				
				findGetter("getGraceTime", INT_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getGraceTime())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getWaitTime", INT_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getWaitTime())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getApplicationMonitoring", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isApplicationMonitoring())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getActivityMonitoring", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isActivityMonitoring())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getSendEmptyActions", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isSendEmptyActions())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getNamePrivacy", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isNamePrivacy())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getCrashReporting", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isCrashReporting())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getNativeCrashReporting", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isNativeCrashReporting())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getAnrReporting", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isAnrReporting())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getWebRequestTiming", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isWebRequestTiming())));
		
		// Passes the array as held by PresetConfiguration; build() guarantees it is non-null, but
		// it may be empty, which is the builder default.
		list.add(new MethodSensorImpl(
				
				findGetter("getMonitoredDomains", STRING_ARRAY_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getMonitoredDomains())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getMonitoredHttpsDomains", STRING_ARRAY_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getMonitoredHttpsDomains())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getUrlFilters", STRING_ARRAY_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getUrlFilters())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getHybridApp", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isHybridApp())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getFileDomainCookies", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isFileDomainCookies())));
		
		// Declared with BOOLEAN_DESC, so the debug log level is handled here as an on/off flag,
		// not a numeric level.
		list.add(new MethodSensorImpl(
				
				findGetter("getDebugLogLevel", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isDebugLogLevel())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getAutoStart", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isAutoStart())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getUserOptIn", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isUserOptIn())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getStartupLoadBalancing", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isStartupLoadBalancing())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getStartupWithGrailEnabled", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isStartupWithGrailEnabled())));
		
		// The flavor is first run through a new InstrumentationFlavorTranslation. The enum helper
		// then receives the translated value together with the slash-form name of the enum class.
		list.add(new MethodSensorImpl(
				
				findGetter("getInstrumentationFlavor", INSTR_FLAVOR_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceEnumGetterInstructions(
							methodNode.instructions,
							dotToSlash(INSTRUMENTATION_FLAVOR_CLASS),
							new InstrumentationFlavorTranslation().apply(presetConfig.getInstrumentationFlavor()))));
		
		// Evaluated once while the list is built: with the builder default of false, neither
		// session replay getter gets a sensor, and both are left out of this group entirely.
		if (presetConfig.isSessionReplayEnabled()) {
			
			// Unlike the other entries, this one uses a SessionReplayComponentProviderSensor
			// instance instead of a lambda and takes no value from presetConfig.
			list.add(new MethodSensorImpl(
					
					findGetter("getSessionReplayComponentProvider", SR_COMPONENT_PROV_DESC),
					
					new SessionReplayComponentProviderSensor()));
			
			// The getter getReplaySyncImageKbThreshold is fed from getReplaySyncSizeThresholdKb,
			// which defaults to 100 in the builder.
			list.add(new MethodSensorImpl(
					
					findGetter("getReplaySyncImageKbThreshold", INT_DESC),
					
					(methodNode, startParameterIndex) ->
							replaceGetterInstructions(methodNode.instructions, presetConfig.getReplaySyncSizeThresholdKb())));
		}
		
		// Uses an "is" prefix unlike the "get" names around it; matching uses this exact name, so
		// it must not be changed to follow the others.
		list.add(new MethodSensorImpl(
				
				findGetter("isRageTapDetectionEnabled", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isRageTapDetection())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getEventThrottlingLimit", INT_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getEventThrottlingLimit())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getEnableOfflineRecovery", BOOLEAN_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.isOfflineRecoveryEnabled())));
		
		list.add(new MethodSensorImpl(
				
				findGetter("getAppStartMaxFirstStageSeconds", INT_DESC),
				
				(methodNode, startParameterIndex) ->
					replaceGetterInstructions(methodNode.instructions, presetConfig.getAppStartMaxFirstStageSeconds())));
		
		return list;
	}
	
	/**
	 * Describes only a public method with the given name and descriptor. A new empty list is
	 * created per call, so no two MethodInfo objects share one list instance.
	 */
	private MethodInfo findGetter(String name, String desc) {
		return new MethodInfo(name, desc, ACC_PUBLIC, null, new ArrayList<>());
	}

}
