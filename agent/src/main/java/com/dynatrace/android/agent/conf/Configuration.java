/*
 * Holds the agent's start-up settings as final fields copied once from a ConfigurationBuilder. The
 * constructor is package-private, so code outside this package gets an instance through the
 * builder.
 */
package com.dynatrace.android.agent.conf;

/**
 * The settings the agent is started with; built by {@link ConfigurationBuilder}.
 */
public final class Configuration {

	public final AgentMode mode;
	/**
	 * Gets the builder's appId, which the builder has already URL-encoded from the given
	 * application id.
	 */
	public final String appIdEncoded;
	public final String beaconUrl;
	public final boolean debugLogLevel;
	public final boolean certificateValidation;
	public final boolean userOptIn;
	public final boolean applicationMonitoring;
	public final boolean activityMonitoring;
	public final boolean crashReporting;
	public final boolean webRequestTiming;
	public final String[] monitoredDomains;

	Configuration(ConfigurationBuilder builder) {
		mode = builder.mode;
		appIdEncoded = builder.appId;
		beaconUrl = builder.beaconUrl;
		debugLogLevel = builder.debugLogLevel;
		certificateValidation = builder.certificateValidation;
		userOptIn = builder.userOptIn;
		applicationMonitoring = builder.applicationMonitoring;
		activityMonitoring = builder.activityMonitoring;
		crashReporting = builder.crashReporting;
		webRequestTiming = builder.webRequestTiming;
		monitoredDomains = builder.monitoredDomains;
	}
}
