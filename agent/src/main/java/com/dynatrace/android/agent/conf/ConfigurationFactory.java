package com.dynatrace.android.agent.conf;

/**
 * Creates the configuration the agent starts with from the instrumentation preset. The
 * switches get the body "return true" from the instrumentation when the app was instrumented for
 * user interactions, full session replay or the new Session Replay secondary service.
 */
public final class ConfigurationFactory {

	private ConfigurationFactory() {
	}

	/**
	 * @return the auto-start configuration, or null when auto start is off or no application id
	 * and beacon URL were configured
	 */
	public static Configuration getConfiguration() {
		final ConfigurationPreset preset = new ConfigurationPreset();
		if (!preset.getAutoStart() || preset.getApplicationId() == null || preset.getBeaconUrl() == null) {
			return null;
		}
		return new ConfigurationBuilder(AgentMode.SAAS, preset.getApplicationId(), preset.getBeaconUrl())
				.buildConfiguration();
	}

	public static boolean isUserInteractionEnabled() {
		return false;
	}

	public static boolean isFullSessionEnabled() {
		return false;
	}

	public static boolean isNewSecondaryServiceEnabled() {
		return false;
	}
}
