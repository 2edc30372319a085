/*
 * Runs static checks on a Configuration before it is used. Each broken rule throws a
 * GradleException whose message starts with msgPrefix, so the first failure stops the build.
 */
package com.dynatrace.tools.android.api;

import org.gradle.api.GradleException;

/**
 * Checks a variant configuration before it is used and fails the build with the given prefix.
 */
public final class VerificationUtil {

    private VerificationUtil() {
    }

    public static void verifyVariantConfiguration(String msgPrefix, Configuration configuration) {
        StartOptions autoStart = configuration.getAutoStart();
        // The application id matters only while autoStart is enabled; null and empty both fail.
        if (autoStart.isEnabled()
                && (autoStart.getApplicationId() == null || autoStart.getApplicationId().isEmpty())) {
            throw new GradleException(msgPrefix + "the application id of 'autoStart' is missing");
        }
        if (autoStart.getBeaconUrl() != null
                && !autoStart.getBeaconUrl().matches("https?://.+")) {
            throw new GradleException(msgPrefix + "the beacon URL '" + autoStart.getBeaconUrl()
                    + "' of 'autoStart' is no http(s) URL");
        }
        UserActionOptions userActions = configuration.getUserActions();
        if (userActions.getTimeout() <= 0 || userActions.getMaxDuration() <= 0) {
            throw new GradleException(msgPrefix
                    + "the timeout and maxDuration of 'userActions' must be positive");
        }
    }
}
