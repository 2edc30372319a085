/*
 * Mutable flags for three lifecycle sensors, application, activity and fragment, which default to
 * true, true and false. Setters write the flags and getters read them. A copy constructor and
 * equals and hashCode over all three flags support duplication and comparison by value.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.GradleException;

public class LifecycleSensors implements Serializable, com.dynatrace.tools.android.api.LifecycleSensors {

    private boolean application;
    private boolean activity;
    private boolean fragment;

    public LifecycleSensors() {
        this(true, true, false);
    }

    /**
     * Public, unlike the copy constructors of the other option classes; LifecycleOptions calls it
     * to copy its nested sensors.
     */
    public LifecycleSensors(LifecycleSensors lifecycleSensors) {
        this(lifecycleSensors.application, lifecycleSensors.activity, lifecycleSensors.fragment);
    }

    public LifecycleSensors(boolean application, boolean activity, boolean fragment) {
        this.application = application;
        this.activity = activity;
        this.fragment = fragment;
    }

    public void application(boolean application) {
        this.application = application;
    }

    public void activity(boolean activity) {
        this.activity = activity;
    }

    /**
     * Passing true always throws GradleException, and passing false just stores false; the check
     * sits only in this setter, because the three-argument constructor stores its value unchecked.
     */
    public void fragment(boolean fragment) {
        if (fragment) {
            throw new GradleException("Fragment instrumentation is not available in this version");
        } else {
            this.fragment = fragment;
        }
    }

    @Override
    public boolean isApplication() {
        return application;
    }

    @Override
    public boolean isActivity() {
        return activity;
    }

    @Override
    public boolean isFragment() {
        return fragment;
    }

    @Override
    public int hashCode() {
        return Objects.hash(application, activity, fragment);
    }

    /**
     * The instanceof check lets a subclass instance with the same three flags compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LifecycleSensors)) return false;

        LifecycleSensors other = (LifecycleSensors) obj;
        return application == other.application && activity == other.activity && fragment == other.fragment;
    }

    @Override
    public String toString() {
        return "LifecycleSensors{" +
                "application=" + application +
                ", activity=" + activity +
                ", fragment=" + fragment +
                "}";
    }
}
