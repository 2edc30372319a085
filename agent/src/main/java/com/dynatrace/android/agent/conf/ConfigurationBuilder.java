package com.dynatrace.android.agent.conf;

import com.dynatrace.android.agent.util.Utility;

/**
 * Builds a {@link Configuration} for an application id and beacon URL; the other settings start
 * from the values the instrumentation preset ({@link ConfigurationPreset}) holds.
 */
public class ConfigurationBuilder {

	final AgentMode mode;
	final String appId;
	final String beaconUrl;
	boolean debugLogLevel;
	boolean certificateValidation = true;
	boolean userOptIn;
	boolean applicationMonitoring;
	boolean activityMonitoring;
	boolean crashReporting;
	boolean webRequestTiming;
	String[] monitoredDomains;

	public ConfigurationBuilder(AgentMode mode, String applicationId, String beaconUrl) {
		this.mode = mode;
		this.appId = Utility.urlEncode(applicationId);
		this.beaconUrl = beaconUrl;
		final ConfigurationPreset preset = new ConfigurationPreset();
		debugLogLevel = preset.getDebugLogLevel();
		userOptIn = preset.getUserOptIn();
		applicationMonitoring = preset.getApplicationMonitoring();
		activityMonitoring = preset.getActivityMonitoring();
		crashReporting = preset.getCrashReporting();
		webRequestTiming = preset.getWebRequestTiming();
		monitoredDomains = preset.getMonitoredDomains();
	}

	public Configuration buildConfiguration() {
		return new Configuration(this);
	}
}
