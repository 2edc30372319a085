/*
 * Mutable implementation of the debug settings view, holding agent logging plus the deprecated
 * bytecode verification and fail-on-warnings flags. Setters named after each flag write the fields
 * and the is-getters return them. A copy constructor and equals and hashCode over all three flags
 * let configurations be duplicated and compared.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class DebugOptions implements Serializable, com.dynatrace.tools.android.api.DebugOptions {

    private boolean agentLogging;
    private boolean byteCodeVerification;
    private boolean failOnWarnings;

    /**
     * All three flags start false, the same values as the constants in DebugOptionsDefaults.
     */
    public DebugOptions() {
        this(false, false, false);
    }

    /**
     * Copies all three flags by value, including the deprecated ones, so a copy keeps whatever
     * they were set to.
     */
    DebugOptions(DebugOptions debugOptions) {
        this(debugOptions.agentLogging, debugOptions.byteCodeVerification, debugOptions.failOnWarnings);
    }

    DebugOptions(boolean agentLogging, boolean byteCodeVerification, boolean failOnWarnings) {
        this.agentLogging = agentLogging;
        this.byteCodeVerification = byteCodeVerification;
        this.failOnWarnings = failOnWarnings;
    }

    public void agentLogging(boolean agentLogging) {
        this.agentLogging = agentLogging;
    }

    /**
     * Deprecated but still stored, compared in equals and returned by isByteCodeVerification.
     */
    @Deprecated
    public void byteCodeVerification(boolean byteCodeVerification) {
        this.byteCodeVerification = byteCodeVerification;
    }

    @Deprecated
    public void failOnWarnings(boolean failOnWarnings) {
        this.failOnWarnings = failOnWarnings;
    }

    @Override
    public boolean isAgentLogging() {
        return agentLogging;
    }

    @Override
    @Deprecated
    public boolean isByteCodeVerification() {
        return byteCodeVerification;
    }

    @Override
    @Deprecated
    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    @Override
    public int hashCode() {
        return Objects.hash(agentLogging, byteCodeVerification, failOnWarnings);
    }

    /**
     * Compares all three flags, so two instances that differ only in a deprecated flag are
     * unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DebugOptions)) return false;

        DebugOptions other = (DebugOptions) obj;
        return agentLogging == other.agentLogging && byteCodeVerification == other.byteCodeVerification && failOnWarnings == other.failOnWarnings;
    }

    @Override
    public String toString() {
        return "DebugOptions{" +
                "agentLogging=" + agentLogging +
                ", byteCodeVerification=" + byteCodeVerification +
                ", failOnWarnings=" + failOnWarnings +
                "}";
    }
}
