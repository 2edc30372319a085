/*
 * Read-only view of user action settings; VerificationUtil requires a positive timeout and
 * maxDuration.
 */
package com.dynatrace.tools.android.api;

public interface UserActionOptions {

    boolean isEnabled();

    UserActionSensors getSensors();

    boolean isComposeEnabled();

    boolean isNamePrivacy();

    int getTimeout();

    int getMaxDuration();

    boolean isEmptyActions();
}
