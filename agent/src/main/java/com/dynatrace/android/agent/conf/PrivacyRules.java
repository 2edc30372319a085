package com.dynatrace.android.agent.conf;

/**
 * The privacy settings the user chose, as they apply to a session.
 */
public class PrivacyRules {

    private final UserPrivacyOptions privacySettings;

    public PrivacyRules(UserPrivacyOptions privacySettings) {
        this.privacySettings = privacySettings;
    }

    public UserPrivacyOptions getPrivacySettings() {
        return privacySettings;
    }
}
