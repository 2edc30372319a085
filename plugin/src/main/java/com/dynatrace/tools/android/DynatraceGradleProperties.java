/*
 * Holds an immutable set of plugin tuning values taken from Gradle project properties. The nested
 * PropertyFactory starts with defaults and changes them through chained with* calls. fromProject
 * reads each key, validates it and overrides a default only when the key is present and non-empty.
 * build copies the current values into a new instance. Calls made after fromProject overwrite what
 * it read, and build can be called repeatedly to get independent snapshots.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

public class DynatraceGradleProperties {

    private final InstrumentationFlavor instrumentationFlavor;
    private final boolean enableComposeVersionVerification;
    private final boolean ignoreComposeGroupVersionMismatch;
    private final int eventThrottlingLimit;
    private final boolean enableOfflineRecovery;
    private final boolean isNewSecondaryServiceEnabled;
    private final int syncImageKbThreshold;
    private final int appStartMaxFirstStageSeconds;

    /**
     * This is private, so instances come only from PropertyFactory.build. The values are copied at
     * that moment, so later changes to the factory do not reach an instance already built.
     */
    private DynatraceGradleProperties(PropertyFactory propertyFactory) {
        instrumentationFlavor = propertyFactory.instrumentationFlavor;
        enableComposeVersionVerification = propertyFactory.enableComposeVersionVerification;
        ignoreComposeGroupVersionMismatch = propertyFactory.ignoreComposeGroupVersionMismatch;
        eventThrottlingLimit = propertyFactory.eventThrottlingLimit;
        enableOfflineRecovery = propertyFactory.enableOfflineRecovery;
        isNewSecondaryServiceEnabled = propertyFactory.enableNewSecondaryService;
        syncImageKbThreshold = propertyFactory.syncImageKbThreshold;
        appStartMaxFirstStageSeconds = propertyFactory.appStartMaxFirstStageSeconds;
    }

    public InstrumentationFlavor getInstrumentationFlavor() {
        return instrumentationFlavor;
    }

    public boolean isComposeVersionVerificationEnabled() {
        return enableComposeVersionVerification;
    }

    public boolean isComposeGroupVersionMismatchIgnored() {
        return ignoreComposeGroupVersionMismatch;
    }

    public int eventThrottlingLimit() {
        return eventThrottlingLimit;
    }

    public boolean isOfflineRecoveryEnabled() {
        return enableOfflineRecovery;
    }

    public boolean isNewSecondaryServiceEnabled() {
        return isNewSecondaryServiceEnabled;
    }

    public int getSyncImageKbThreshold() {
        return syncImageKbThreshold;
    }

    public int getAppStartMaxFirstStageSeconds() {
        return appStartMaxFirstStageSeconds;
    }

    @Override
    public String toString() {
        // syncImageKbThreshold is printed under the label replaySyncSizeThresholdKb, and
        // eventThrottlingLimit is not part of the output.
        return "DynatraceGradleProperties{"
                + "instrumentationFlavor="
                + instrumentationFlavor
                + ", enableComposeVersionVerification="
                + enableComposeVersionVerification
                + ", ignoreComposeGroupVersionMismatch="
                + ignoreComposeGroupVersionMismatch
                + ", enableOfflineRecovery="
                + enableOfflineRecovery
                + ", isNewSecondaryServiceEnabled="
                + isNewSecondaryServiceEnabled
                + ", replaySyncSizeThresholdKb="
                + syncImageKbThreshold
                + ", appStartMaxFirstStageSeconds="
                + appStartMaxFirstStageSeconds
                + '}';
    }

    public static class PropertyFactory {

        /**
         * These keys are looked up with Project.findProperty, which covers project properties such
         * as those from gradle.properties or -P arguments.
         */
        private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";
        private static final String ENABLE_COMPOSE_VERSION_VERIFICATION =
                "dynatrace.enableComposeVersionVerification";
        private static final String IGNORE_COMPOSE_GROUP_VERSION_MISMATCH =
                "dynatrace.ignoreComposeGroupVersionMismatch";
        private static final String EVENT_THROTTLING_LIMIT = "dynatrace.eventThrottlingLimit";
        private static final String ENABLE_OFFLINE_RECOVERY = "dynatrace.enableOfflineRecovery";
        private static final String ENABLE_NEW_SECONDARY_SR_SERVICE = "dynatrace.enableNewSecondaryService";
        private static final String REPLAY_SYNC_IMAGE_KB_THRESHOLD = "dynatrace.syncImageKbThreshold";
        private static final String APP_START_MAX_FIRST_STAGE_SECONDS =
                "dynatrace.appStartMaxFirstStageSeconds";
        /**
         * These defaults remain whenever a key is absent or set to an empty string.
         */
        private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
        private boolean enableComposeVersionVerification = true;
        private boolean ignoreComposeGroupVersionMismatch = false;
        private int eventThrottlingLimit = 1000;
        private boolean enableOfflineRecovery = false;
        private boolean enableNewSecondaryService = false;
        private int syncImageKbThreshold = 100;
        private int appStartMaxFirstStageSeconds = 60;

        public PropertyFactory withInstrumentationFlavor(
                InstrumentationFlavor instrumentationFlavor) {
            // A null flavor falls back to PLAIN rather than being stored, so
            // getInstrumentationFlavor never returns null.
            if (instrumentationFlavor == null) {
                instrumentationFlavor = InstrumentationFlavor.PLAIN;
            }
            this.instrumentationFlavor = instrumentationFlavor;
            return this;
        }

        public PropertyFactory withComposeVersionVerificationEnabled(
                boolean enableComposeVersionVerification) {
            this.enableComposeVersionVerification = enableComposeVersionVerification;
            return this;
        }

        public PropertyFactory withIgnoreComposeGroupVersionMismatch(
                boolean ignoreComposeGroupVersionMismatch) {
            this.ignoreComposeGroupVersionMismatch = ignoreComposeGroupVersionMismatch;
            return this;
        }

        public PropertyFactory withOfflineRecoveryEnabled(boolean enableOfflineRecovery) {
            this.enableOfflineRecovery = enableOfflineRecovery;
            return this;
        }

        /**
         * The with* setters do not validate. The range checks live only in fromProject, so for
         * example withEventThrottlingLimit(10) is accepted when called directly.
         */
        public PropertyFactory withEventThrottlingLimit(int eventThrottlingLimit) {
            this.eventThrottlingLimit = eventThrottlingLimit;
            return this;
        }

        public PropertyFactory withNewSecondaryServiceEnabled(boolean enableNewSecondaryService) {
            this.enableNewSecondaryService = enableNewSecondaryService;
            return this;
        }

        public PropertyFactory withSyncImageKbThreshold(int syncImageKbThreshold) {
            this.syncImageKbThreshold = syncImageKbThreshold;
            return this;
        }

        public PropertyFactory withAppStartMaxFirstStageSeconds(int appStartMaxFirstStageSeconds) {
            this.appStartMaxFirstStageSeconds = appStartMaxFirstStageSeconds;
            return this;
        }

        /**
         * Each value is cast to String. A property set to a non-String object would fail with a
         * ClassCastException rather than a GradleException.
         */
        public PropertyFactory fromProject(Project project) {
            try {
                // The flavor is always parsed, even when absent. Only an IllegalArgumentException
                // from the parser is turned into a GradleException that names the key.
                withInstrumentationFlavor(
                        new InstrumentationFlavorParser()
                                .parse(
                                        (String)
                                                project.findProperty(INSTRUMENTATION_FLAVOR)));
            } catch (IllegalArgumentException e) {
                throw new GradleException(
                        "Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
            }

            final String composeVerification =
                    (String) project.findProperty(ENABLE_COMPOSE_VERSION_VERIFICATION);
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
            // such as "yes" or "1", silently becomes false instead of failing.
            if (composeVerification != null && !composeVerification.isEmpty()) {
                withComposeVersionVerificationEnabled(Boolean.parseBoolean(composeVerification));
            }

            final String ignoreGroupMismatch =
                    (String) project.findProperty(IGNORE_COMPOSE_GROUP_VERSION_MISMATCH);
            if (ignoreGroupMismatch != null && !ignoreGroupMismatch.isEmpty()) {
                withIgnoreComposeGroupVersionMismatch(Boolean.parseBoolean(ignoreGroupMismatch));
            }

            final String eventThrottlingLimitProperty =
                    (String) project.findProperty(EVENT_THROTTLING_LIMIT);
            if (eventThrottlingLimitProperty != null && !eventThrottlingLimitProperty.isEmpty()) {
                try {
                    final int specifiedLimit = Integer.parseInt(eventThrottlingLimitProperty);
                    // The range 1000 to 5000 is inclusive: 999 and 5001 fail, while 1000 and 5000
                    // pass. This GradleException is not a NumberFormatException, so the catch
                    // below does not swallow it and it propagates with the range message.
                    if (specifiedLimit < 1000 || specifiedLimit > 5000) {
                        throw new GradleException(
                                "Value of property '"
                                        + EVENT_THROTTLING_LIMIT
                                        + "' is beyond its valid range of 1000..5000");
                    }
                    withEventThrottlingLimit(specifiedLimit);
                } catch (NumberFormatException e) {
                    // Input such as "2k" or "1000.0" ends up here. The original
                    // NumberFormatException is not attached as the cause.
                    throw new GradleException(
                            "The specified property '"
                                    + EVENT_THROTTLING_LIMIT
                                    + "' is not a number");
                }
            }

            final String offlineRecovery = (String) project.findProperty(ENABLE_OFFLINE_RECOVERY);
            // Like the other boolean keys, only a non-empty value overrides the default of false.
            if (offlineRecovery != null && !offlineRecovery.isEmpty()) {
                withOfflineRecoveryEnabled(Boolean.parseBoolean(offlineRecovery));
            }

            final String newSecondaryService =
                (String) project.findProperty(ENABLE_NEW_SECONDARY_SR_SERVICE);
            if (newSecondaryService != null && !newSecondaryService.isEmpty()) {
                withNewSecondaryServiceEnabled(Boolean.parseBoolean(newSecondaryService));
            }

            final String replaySyncSizeThreshold =
                    (String) project.findProperty(REPLAY_SYNC_IMAGE_KB_THRESHOLD);
            if (replaySyncSizeThreshold != null && !replaySyncSizeThreshold.isEmpty()) {
                try {
                    // Unlike the other numeric keys, this one has no range check, so zero or
                    // negative values are accepted as given.
                    final int specifiedThreshold = Integer.parseInt(replaySyncSizeThreshold);
                    withSyncImageKbThreshold(specifiedThreshold);
                } catch (NumberFormatException e) {
                    throw new GradleException(
                            "The specified property '"
                                    + REPLAY_SYNC_IMAGE_KB_THRESHOLD
                                    + "' is not a number");
                }
            }

            final String appStartMaxFirstStageSecondsProperty =
                    (String) project.findProperty(APP_START_MAX_FIRST_STAGE_SECONDS);
            if (appStartMaxFirstStageSecondsProperty != null
                    && !appStartMaxFirstStageSecondsProperty.isEmpty()) {
                try {
                    final int specifiedThreshold =
                            Integer.parseInt(appStartMaxFirstStageSecondsProperty);
                    // These bounds are inclusive. For example, 9 and 181 are rejected, while 10
                    // and 180 are kept.
                    final int lowerAppStartMaxFirstStageSeconds = 10;
                    final int upperAppStartMaxFirstStageSeconds = 180;
                    if (specifiedThreshold < lowerAppStartMaxFirstStageSeconds
                            || specifiedThreshold > upperAppStartMaxFirstStageSeconds) {
                        throw new GradleException(
                                "Value of property '"
                                        + APP_START_MAX_FIRST_STAGE_SECONDS
                                        + "' is beyond its valid range of "
                                        + lowerAppStartMaxFirstStageSeconds
                                        + ".."
                                        + upperAppStartMaxFirstStageSeconds);
                    }
                    withAppStartMaxFirstStageSeconds(specifiedThreshold);
                } catch (NumberFormatException e) {
                    throw new GradleException(
                            "The specified property '"
                                    + APP_START_MAX_FIRST_STAGE_SECONDS
                                    + "' is not a number");
                }
            }

            // Returning this lets a caller chain straight into build() or apply further with*
            // overrides.
            return this;
        }

        public DynatraceGradleProperties build() {
            return new DynatraceGradleProperties(this);
        }
    }
}
