package com.dynatrace.android.agent.conf;

import com.dynatrace.agent.common.InstrumentationFlavor;
import com.dynatrace.android.agent.SessionReplayComponentProvider;

/**
 * The settings chosen at build time. The instrumentation replaces the body of each getter with
 * the value configured for the app; the bodies here hold the defaults of an app that was not
 * instrumented. The application id and beacon URL come from the auto-start settings.
 */
public class ConfigurationPreset {

	public String getApplicationId() {
		return null;
	}

	public String getBeaconUrl() {
		return null;
	}

	public int getGraceTime() {
		return 500;
	}

	public int getWaitTime() {
		return 60000;
	}

	public boolean getApplicationMonitoring() {
		return true;
	}

	public boolean getActivityMonitoring() {
		return true;
	}

	public boolean getSendEmptyActions() {
		return true;
	}

	public boolean getNamePrivacy() {
		return false;
	}

	public boolean getCrashReporting() {
		return true;
	}

	public boolean getNativeCrashReporting() {
		return false;
	}

	public boolean getAnrReporting() {
		return false;
	}

	public boolean getWebRequestTiming() {
		return true;
	}

	public String[] getMonitoredDomains() {
		return new String[0];
	}

	public String[] getMonitoredHttpsDomains() {
		return new String[0];
	}

	public String[] getUrlFilters() {
		return new String[0];
	}

	public boolean getHybridApp() {
		return false;
	}

	public boolean getFileDomainCookies() {
		return true;
	}

	public boolean getDebugLogLevel() {
		return false;
	}

	public boolean getAutoStart() {
		return true;
	}

	public boolean getUserOptIn() {
		return false;
	}

	public boolean getStartupLoadBalancing() {
		return false;
	}

	public boolean getStartupWithGrailEnabled() {
		return false;
	}

	public InstrumentationFlavor getInstrumentationFlavor() {
		return InstrumentationFlavor.PLAIN;
	}

	public SessionReplayComponentProvider getSessionReplayComponentProvider() {
		return null;
	}

	public int getReplaySyncImageKbThreshold() {
		return 100;
	}

	public boolean isRageTapDetectionEnabled() {
		return true;
	}

	public int getEventThrottlingLimit() {
		return 1000;
	}

	public boolean getEnableOfflineRecovery() {
		return false;
	}

	public int getAppStartMaxFirstStageSeconds() {
		return 10;
	}
}
