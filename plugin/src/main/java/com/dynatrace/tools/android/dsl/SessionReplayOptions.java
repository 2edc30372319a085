/*
 * Mutable session replay settings: an enabled flag, false by default, and a composeEnabled flag,
 * true by default. Setters write the flags and getters read them. A copy constructor and equals
 * and hashCode over both flags support duplicating and comparing configurations.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class SessionReplayOptions implements Serializable, com.dynatrace.tools.android.api.SessionReplayOptions {

    private boolean enabled;
    private boolean composeEnabled;

    public SessionReplayOptions() {
        this(false, true);
    }

    /**
     * Copies both flags, so later changes to either object leave the other unchanged.
     */
    SessionReplayOptions(SessionReplayOptions sessionReplayOptions) {
        this(sessionReplayOptions.enabled, sessionReplayOptions.composeEnabled);
    }

    SessionReplayOptions(boolean enabled, boolean composeEnabled) {
        this.enabled = enabled;
        this.composeEnabled = composeEnabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isComposeEnabled() {
        return composeEnabled;
    }

    /**
     * One of the two flags that ComposeArtifactVerifier's error messages ask users to set to false
     * to turn off Compose instrumentation.
     */
    public void composeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SessionReplayOptions)) return false;

        SessionReplayOptions other = (SessionReplayOptions) obj;
        return enabled == other.enabled && composeEnabled == other.composeEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, composeEnabled);
    }

    @Override
    public String toString() {
        return "SessionReplayOptions{" +
                "enabled=" + enabled +
                ", composeEnabled=" + composeEnabled +
                "}";
    }
}
