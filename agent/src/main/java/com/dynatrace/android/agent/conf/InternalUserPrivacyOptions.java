package com.dynatrace.android.agent.conf;

/**
 * Allows access to internal members of {@link UserPrivacyOptions}
 */
@Deprecated
public final class InternalUserPrivacyOptions {
    /**
     * Holder for static delegates only, so it is never instantiated.
     */
    private InternalUserPrivacyOptions() {
    }

    /**
     * Does the same as {@link UserPrivacyOptions#isCrashReplayOptedIn}
     */
    public static boolean isCrashReplayOptedIn(UserPrivacyOptions userPrivacyOptions) {
        return userPrivacyOptions.isCrashReplayOptedIn();
    }

    /**
     * Does the same as {@link UserPrivacyOptions.Builder#withCrashReplayOptedIn}
     */
    public static UserPrivacyOptions.Builder withCrashReplayOptedIn(UserPrivacyOptions.Builder builder, boolean value) {
        return builder.withCrashReplayOptedIn(value);
    }
}
