/*
 * Mutable holder for the rage tap detection flag, which defaults to true; detectRageTaps sets it
 * and isDetectRageTaps reads it. A copy constructor and field-based equals and hashCode support
 * duplicating and comparing configurations.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class BehavioralEventsOptions implements Serializable, com.dynatrace.tools.android.api.BehavioralEventsOptions {

    private boolean rageTapDetection;

    public BehavioralEventsOptions() {
        this(true);
    }

    BehavioralEventsOptions(BehavioralEventsOptions eventOptions) {
        this(eventOptions.rageTapDetection);
    }

    BehavioralEventsOptions(boolean rageTapDetection) {
        this.rageTapDetection = rageTapDetection;
    }

    /**
     * The setter is named differently from the field, so callers write detectRageTaps(false), not
     * rageTapDetection(false).
     */
    public void detectRageTaps(boolean rageTapDetection) {
        this.rageTapDetection = rageTapDetection;
    }

    @Override
    public boolean isDetectRageTaps() {
        return rageTapDetection;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rageTapDetection);
    }

    /**
     * The instanceof check lets a subclass instance with the same flag compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BehavioralEventsOptions)) return false;

        BehavioralEventsOptions other = (BehavioralEventsOptions) obj;
        return rageTapDetection == other.rageTapDetection;
    }

    @Override
    public String toString() {
        return "BehavioralEventsOptions{" +
                "rageTapDetection=" + rageTapDetection +
                "}";
    }
}
