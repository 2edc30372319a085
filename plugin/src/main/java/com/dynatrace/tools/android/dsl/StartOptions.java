/*
 * Mutable autoStart settings: the DSL setters write the values, the api getters read them, and
 * VerificationUtil checks them. equals and hashCode cover all three fields and allow a null id and
 * a null URL.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * DSL block autoStart: starts the agent from the application with the given application id and
 * beacon URL.
 */
public class StartOptions implements Serializable, com.dynatrace.tools.android.api.StartOptions {

    /**
     * Enabled by default, so an unset application id fails verification unless the block is
     * disabled.
     */
    private boolean enabled = true;
    private String applicationId;
    /**
     * Null until set; verification skips the URL check while it stays null.
     */
    private String beaconUrl;

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void applicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void beaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getBeaconUrl() {
        return beaconUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, applicationId, beaconUrl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Using instanceof rather than a class comparison lets a subclass instance with equal
        // fields compare equal.
        if (!(obj instanceof StartOptions)) return false;

        StartOptions other = (StartOptions) obj;
        return enabled == other.enabled && Objects.equals(applicationId, other.applicationId)
                && Objects.equals(beaconUrl, other.beaconUrl);
    }

    @Override
    public String toString() {
        return "StartOptions{" +
                "enabled=" + enabled +
                ", applicationId='" + applicationId + '\'' +
                ", beaconUrl='" + beaconUrl + '\'' +
                "}";
    }
}
