/*
 * Mutable userActions settings with a nested sensors block, created by the Instantiator and edited
 * in place through sensors(action). Each scalar setter overwrites one field without checks;
 * VerificationUtil later rejects a timeout or maxDuration that is zero or negative. equals and
 * hashCode cover every field and compare sensors by their flag contents.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * DSL block userActions: user action monitoring, its sensors and timing (milliseconds).
 */
public class UserActionOptions implements Serializable, com.dynatrace.tools.android.api.UserActionOptions {

    private boolean enabled = true;
    /**
     * The field is final and the block is created once, so the sensors action always edits the
     * same object that getSensors returns.
     */
    private final UserActionSensors sensors;
    private boolean composeEnabled = true;
    private boolean namePrivacy = false;
    /**
     * Defaults are a 500 ms timeout and a 60000 ms (one minute) maximum duration; both pass the
     * positive check.
     */
    private int timeout = 500;
    private int maxDuration = 60000;
    private boolean emptyActions = true;

    public UserActionOptions(Instantiator instantiator) {
        this.sensors = instantiator.newInstance(UserActionSensors.class);
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The action runs right away on the held sensors; calling this twice applies both sets of
     * changes to the same flags.
     */
    public void sensors(Action<? super UserActionSensors> action) {
        action.execute(sensors);
    }

    public void composeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }

    public void namePrivacy(boolean namePrivacy) {
        this.namePrivacy = namePrivacy;
    }

    /**
     * Any int is stored here; a value of 0, for instance, is rejected only later by
     * VerificationUtil.
     */
    public void timeout(int timeout) {
        this.timeout = timeout;
    }

    public void maxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void emptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public UserActionSensors getSensors() {
        return sensors;
    }

    @Override
    public boolean isComposeEnabled() {
        return composeEnabled;
    }

    @Override
    public boolean isNamePrivacy() {
        return namePrivacy;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getMaxDuration() {
        return maxDuration;
    }

    @Override
    public boolean isEmptyActions() {
        return emptyActions;
    }

    @Override
    public int hashCode() {
        // sensors contributes its flag-array hash, so two options objects with equal sensor flags
        // and equal scalars hash alike.
        return Objects.hash(enabled, sensors, composeEnabled, namePrivacy, timeout, maxDuration, emptyActions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Using instanceof lets a subclass instance with equal fields compare equal.
        if (!(obj instanceof UserActionOptions)) return false;

        UserActionOptions other = (UserActionOptions) obj;
        return enabled == other.enabled && Objects.equals(sensors, other.sensors)
                && composeEnabled == other.composeEnabled && namePrivacy == other.namePrivacy
                && timeout == other.timeout && maxDuration == other.maxDuration
                && emptyActions == other.emptyActions;
    }

    @Override
    public String toString() {
        return "UserActionOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                ", composeEnabled=" + composeEnabled +
                ", namePrivacy=" + namePrivacy +
                ", timeout=" + timeout +
                ", maxDuration=" + maxDuration +
                ", emptyActions=" + emptyActions +
                "}";
    }
}
