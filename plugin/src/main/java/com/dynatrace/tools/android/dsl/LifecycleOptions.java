/*
 * Mutable lifecycle settings: an enabled flag, true by default, and a nested LifecycleSensors
 * object created by the Gradle Instantiator. sensors() configures that nested object in place. The
 * copy constructor copies it through LifecycleSensors' copy constructor, so each copy owns its own
 * sensors.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class LifecycleOptions implements Serializable, com.dynatrace.tools.android.api.LifecycleOptions {

    private boolean enabled;
    private LifecycleSensors sensors;

    public LifecycleOptions(Instantiator instantiator) {
        this(true, instantiator.newInstance(LifecycleSensors.class));
    }

    LifecycleOptions(LifecycleOptions lifecycleOptions) {
        this(lifecycleOptions.enabled, new LifecycleSensors(lifecycleOptions.sensors));
    }

    LifecycleOptions(boolean enabled, LifecycleSensors sensors) {
        this.enabled = enabled;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs the Action on the existing sensors object rather than a new one, so repeated calls
     * build on earlier settings.
     */
    public void sensors(Action<? super LifecycleSensors> action) {
        action.execute(sensors);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public LifecycleSensors getSensors() {
        return sensors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, sensors);
    }

    /**
     * Sensors are compared by value through LifecycleSensors.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LifecycleOptions)) return false;

        LifecycleOptions other = (LifecycleOptions) obj;
        return enabled == other.enabled && Objects.equals(sensors, other.sensors);
    }

    @Override
    public String toString() {
        return "LifecycleOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                "}";
    }
}
