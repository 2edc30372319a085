/*
 * Holds a fixed set of preset agent settings, created only through the nested Builder because the
 * constructor is private. The Builder starts from set defaults; each with-method overrides one
 * field and returns the same builder for chaining. build() checks that the three String arrays are
 * not null and then copies every field into a new instance. The getters return those fields, and
 * ConfigurationPresetSensorFactory reads them to supply values for the preset class getters.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

public class PresetConfiguration {
	
	/**
	 * Fields are final and assigned once from the builder; the three arrays are kept by reference,
	 * so the getters return the same array instances the builder was given.
	 */
	private final int graceTime;
	private final int waitTime;
	private final boolean sendEmptyActions;
	private final boolean namePrivacy;
	private final boolean applicationMonitoring;
	private final boolean activityMonitoring;
	private final boolean crashReporting;
	private final boolean nativeCrashReporting;
	private final boolean anrReporting;
	private final boolean webRequestTiming;
	private final String[] urlFilters;
	private final String[] monitoredDomains;
	private final String[] monitoredHttpsDomains;
	private final boolean hybridApp;
	private final boolean fileDomainCookies;
	private final boolean debugLogLevel;
	private final boolean autoStart;
	private final boolean userOptIn;
	private final boolean startupLoadBalancing;
	private final boolean startupWithGrailEnabled;
	private final InstrumentationFlavor instrumentationFlavor;
	/**
	 * Unlike the other flags, this one decides which sensors exist at all. When it is false, the
	 * factory adds no sensor for the session replay provider or the replay sync threshold.
	 */
	private final boolean isSessionReplayEnabled;
	private final boolean rageTapDetection;
	private final int eventThrottlingLimit;
	/**
	 * Used by the factory only when isSessionReplayEnabled is true; otherwise its value has no
	 * effect there.
	 */
	private final int replaySyncSizeThresholdKb;
	private final boolean enableOfflineRecovery;
	private final int appStartMaxFirstStageSeconds;
	
	/**
	 * Copies the builder's current values field by field. Later calls on the same builder do not
	 * change an instance already built, except through the shared array references.
	 */
	private PresetConfiguration(Builder builder) {
		graceTime = builder.graceTime;
		waitTime = builder.waitTime;
		sendEmptyActions = builder.sendEmptyActions;
		namePrivacy = builder.namePrivacy;
		applicationMonitoring = builder.applicationMonitoring;
		activityMonitoring = builder.activityMonitoring;
		crashReporting = builder.crashReporting;
		nativeCrashReporting = builder.nativeCrashReporting;
		anrReporting = builder.anrReporting;
		webRequestTiming = builder.webRequestTiming;
		urlFilters = builder.urlFilters;
		monitoredDomains = builder.monitoredDomains;
		monitoredHttpsDomains = builder.monitoredHttpsDomains;
		hybridApp = builder.hybridApp;
		fileDomainCookies = builder.fileDomainCookies;
		debugLogLevel = builder.debugLogLevel;
		autoStart = builder.autoStart;
		userOptIn = builder.userOptIn;
		startupLoadBalancing = builder.startupLoadBalancing;
		startupWithGrailEnabled = builder.startupWithGrailEnabled;
		instrumentationFlavor = builder.instrumentationFlavor;
		isSessionReplayEnabled = builder.isSessionReplayEnabled;
		rageTapDetection = builder.rageTapDetection;
		eventThrottlingLimit = builder.eventThrottlingLimit;
		replaySyncSizeThresholdKb = builder.replaySyncSizeThresholdKb;
		enableOfflineRecovery = builder.enableOfflineRecovery;
		appStartMaxFirstStageSeconds = builder.appStartMaxFirstStageSeconds;
	}
	
	public int getGraceTime() {
		return graceTime;
	}
	
	public int getWaitTime() {
		return waitTime;
	}
	
	public boolean isSendEmptyActions() {
		return sendEmptyActions;
	}
	
	public boolean isNamePrivacy() {
		return namePrivacy;
	}
	
	public boolean isApplicationMonitoring() {
		return applicationMonitoring;
	}
	
	public boolean isActivityMonitoring() {
		return activityMonitoring;
	}
	
	public boolean isCrashReporting() {
		return crashReporting;
	}
	
	public boolean isNativeCrashReporting() {
		return nativeCrashReporting;
	}
	
	public boolean isAnrReporting() {
		return anrReporting;
	}
	
	public boolean isWebRequestTiming() {
		return webRequestTiming;
	}
	
	/**
	 * Never null on a built instance, because build() rejects a null value; it may be empty, which
	 * is the default.
	 */
	public String[] getUrlFilters() {
		return urlFilters;
	}
	
	public String[] getMonitoredDomains() {
		return monitoredDomains;
	}
	
	public String[] getMonitoredHttpsDomains() {
		return monitoredHttpsDomains;
	}
	
	public boolean isHybridApp() {
		return hybridApp;
	}
	
	public boolean isFileDomainCookies() {
		return fileDomainCookies;
	}
	
	public boolean isDebugLogLevel() {
		return debugLogLevel;
	}
	
	public boolean isAutoStart() {
		return autoStart;
	}
	
	public boolean isUserOptIn() {
		return userOptIn;
	}
	
	public boolean isStartupLoadBalancing() {
		return startupLoadBalancing;
	}
	
	public boolean isStartupWithGrailEnabled() {
		return startupWithGrailEnabled;
	}
	
	/**
	 * Returned as stored; build() performs no check on this field, so whatever was passed to
	 * withInstrumentationFlavor reaches the factory unchanged.
	 */
	public InstrumentationFlavor getInstrumentationFlavor() {
		return instrumentationFlavor;
	}
	
	public boolean isSessionReplayEnabled() {
		return isSessionReplayEnabled;
	}
	
	public boolean isRageTapDetection() {
		return rageTapDetection;
	}
	
	public int getEventThrottlingLimit() {
		return eventThrottlingLimit;
	}
	
	public int getReplaySyncSizeThresholdKb() {
		return replaySyncSizeThresholdKb;
	}
	
	public boolean isOfflineRecoveryEnabled() {
		return enableOfflineRecovery;
	}
	
	public int getAppStartMaxFirstStageSeconds() {
		return appStartMaxFirstStageSeconds;
	}
	
	/**
	 * Mutable and reusable: build() can be called more than once, and each call takes a snapshot
	 * of the values set so far. The setters do no validation; only the null checks in build()
	 * apply.
	 */
	public static class Builder {
		
		/**
		 * Defaults used when a setter is never called. For example, new Builder().build() yields
		 * graceTime 500, waitTime 60000, eventThrottlingLimit 1000 and
		 * appStartMaxFirstStageSeconds 60.
		 */
		private int graceTime = 500;
		private int waitTime = 60000;
		private boolean sendEmptyActions = true;
		/**
		 * Together with isSessionReplayEnabled, the only boolean that defaults to false; every
		 * other flag starts true.
		 */
		private boolean namePrivacy = false;
		private boolean applicationMonitoring = true;
		private boolean activityMonitoring = true;
		private boolean crashReporting = true;
		private boolean nativeCrashReporting = true;
		private boolean anrReporting = true;
		private boolean webRequestTiming = true;
		/**
		 * Empty arrays rather than null, so a builder that never sets them still passes the checks
		 * in build().
		 */
		private String[] urlFilters = new String[0];
		private String[] monitoredDomains = new String[0];
		private String[] monitoredHttpsDomains = new String[0];
		private boolean hybridApp = true;
		private boolean fileDomainCookies = true;
		private boolean debugLogLevel = true;
		private boolean autoStart = true;
		private boolean userOptIn = true;
		private boolean startupLoadBalancing = true;
		private boolean startupWithGrailEnabled = true;
		/**
		 * PLAIN is the flavor used when withInstrumentationFlavor is never called.
		 */
		private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
		/**
		 * Default false, so the factory generates the session replay sensors only after
		 * withSessionReplayEnabled(true).
		 */
		private boolean isSessionReplayEnabled = false;
		private boolean rageTapDetection = true;
		private int eventThrottlingLimit = 1000;
		private int replaySyncSizeThresholdKb = 100;
		private boolean enableOfflineRecovery = true;
		private int appStartMaxFirstStageSeconds = 60;
		
		public Builder withGraceTime(int graceTime) {
			this.graceTime = graceTime;
			return this;
		}
		
		public Builder withWaitTime(int waitTime) {
			this.waitTime = waitTime;
			return this;
		}
		
		public Builder withSendEmptyActions(boolean sendEmptyActions) {
			this.sendEmptyActions = sendEmptyActions;
			return this;
		}
		
		public Builder withNamePrivacy(boolean namePrivacy) {
			this.namePrivacy = namePrivacy;
			return this;
		}
		
		public Builder withApplicationMonitoring(boolean applicationMonitoring) {
			this.applicationMonitoring = applicationMonitoring;
			return this;
		}
		
		public Builder withActivityMonitoring(boolean activityMonitoring) {
			this.activityMonitoring = activityMonitoring;
			return this;
		}
		
		public Builder withCrashReporting(boolean crashReporting) {
			this.crashReporting = crashReporting;
			return this;
		}
		
		public Builder withNativeCrashReporting(boolean nativeCrashReporting) {
			this.nativeCrashReporting = nativeCrashReporting;
			return this;
		}
		
		public Builder withAnrReporting(boolean anrReporting) {
			this.anrReporting = anrReporting;
			return this;
		}
		
		public Builder withWebRequestTiming(boolean webRequestTiming) {
			this.webRequestTiming = webRequestTiming;
			return this;
		}
		
		/**
		 * Stores the given array reference without copying it; a null argument is accepted here
		 * and only fails later, in build().
		 */
		public Builder withUrlFilters(String[] urlFilters) {
			this.urlFilters = urlFilters;
			return this;
		}
		
		public Builder withMonitoredDomains(String[] monitoredDomains) {
			this.monitoredDomains = monitoredDomains;
			return this;
		}
		
		public Builder withMonitoredHttpsDomains(String[] monitoredHttpsDomains) {
			this.monitoredHttpsDomains = monitoredHttpsDomains;
			return this;
		}
		
		public Builder withHybridApp(boolean hybridApp) {
			this.hybridApp = hybridApp;
			return this;
		}
		
		public Builder withFileDomainCookies(boolean fileDomainCookies) {
			this.fileDomainCookies = fileDomainCookies;
			return this;
		}
		
		public Builder withDebugLogLevel(boolean debugLogLevel) {
			this.debugLogLevel = debugLogLevel;
			return this;
		}
		
		public Builder withAutoStart(boolean autoStart) {
			this.autoStart = autoStart;
			return this;
		}
		
		public Builder withUserOptIn(boolean userOptIn) {
			this.userOptIn = userOptIn;
			return this;
		}
		
		public Builder withStartupLoadBalancing(boolean startupLoadBalancing) {
			this.startupLoadBalancing = startupLoadBalancing;
			return this;
		}
		
		public Builder withStartupWithGrailEnabled(boolean startupWithGrailEnabled) {
			this.startupWithGrailEnabled = startupWithGrailEnabled;
			return this;
		}
		
		public Builder withInstrumentationFlavor(InstrumentationFlavor instrumentationFlavor) {
			this.instrumentationFlavor = instrumentationFlavor;
			return this;
		}
		
		/**
		 * Sets the field returned by isSessionReplayEnabled, which the factory reads while
		 * building its sensor list.
		 */
		public Builder withSessionReplayEnabled(boolean sessionReplayEnabled) {
			this.isSessionReplayEnabled = sessionReplayEnabled;
			return this;
		}
		
		public Builder withRageTapDetection(boolean rageTapDetection) {
			this.rageTapDetection = rageTapDetection;
			return this;
		}
		
		public Builder withEventThrottlingLimit(int eventThrottlingLimit) {
			this.eventThrottlingLimit = eventThrottlingLimit;
			return this;
		}
		
		public Builder withReplaySyncSizeThresholdKb(int replaySyncSizeThresholdKb) {
			this.replaySyncSizeThresholdKb = replaySyncSizeThresholdKb;
			return this;
		}
		
		public Builder withOfflineRecoveryEnabled(boolean enableOfflineRecovery) {
			this.enableOfflineRecovery = enableOfflineRecovery;
			return this;
		}
		
		public Builder withAppStartMaxFirstStageSeconds(int appStartMaxFirstStageSeconds) {
			this.appStartMaxFirstStageSeconds = appStartMaxFirstStageSeconds;
			return this;
		}
		
		/**
		 * Checks run in a fixed order: monitoredDomains, then monitoredHttpsDomains, then
		 * urlFilters. When several arrays are null, the exception names only the first one.
		 * Example: withUrlFilters(null).withMonitoredDomains(null).build() throws about
		 * monitoredDomains.
		 */
		public PresetConfiguration build() {
			
			if (monitoredDomains == null) {
				throw new IllegalArgumentException("The value for monitoredDomains must not be null");
			}
			
			if (monitoredHttpsDomains == null) {
				throw new IllegalArgumentException("The value for monitoredHttpsDomains must not be null");
			}
			
			if (urlFilters == null) {
				throw new IllegalArgumentException("The value for urlFilters must not be null");
			}
			// Passes the builder itself, so the private constructor reads its fields directly.
			return new PresetConfiguration(this);
		}
	}
}
