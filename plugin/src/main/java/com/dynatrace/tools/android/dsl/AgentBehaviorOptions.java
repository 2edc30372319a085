/*
 * Mutable holder for two agent startup flags, written through the DSL-style setters and read
 * through the api interface getters; both default to false. A copy constructor and value-based
 * equals and hashCode let a configuration be duplicated and compared by content.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class AgentBehaviorOptions implements Serializable, com.dynatrace.tools.android.api.AgentBehaviorOptions {

    private boolean startupLoadBalancing;
    private boolean startupWithGrailEnabled;

    public AgentBehaviorOptions() {
        this(false, false);
    }

    /**
     * Copies both flags, so later setter calls on either object leave the other unchanged.
     */
    AgentBehaviorOptions(AgentBehaviorOptions agentBehaviorOptions) {
        this(agentBehaviorOptions.startupLoadBalancing, agentBehaviorOptions.startupWithGrailEnabled);
    }

    /**
     * Package-private; the public no-arg constructor and the copy constructor both delegate here.
     */
    AgentBehaviorOptions(boolean startupLoadBalancing, boolean startupWithGrailEnabled) {
        this.startupLoadBalancing = startupLoadBalancing;
        this.startupWithGrailEnabled = startupWithGrailEnabled;
    }

    public void startupLoadBalancing(boolean startupLoadBalancing) {
        this.startupLoadBalancing = startupLoadBalancing;
    }

    public void startupWithGrailEnabled(boolean startupWithGrailEnabled) {
        this.startupWithGrailEnabled = startupWithGrailEnabled;
    }

    @Override
    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    @Override
    public boolean isStartupWithGrailEnabled() {
        return startupWithGrailEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startupLoadBalancing, startupWithGrailEnabled);
    }

    /**
     * Uses instanceof rather than a class comparison, so a subclass instance with the same two
     * flags compares equal; hashCode covers the same two fields, keeping the two methods
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AgentBehaviorOptions)) return false;

        AgentBehaviorOptions other = (AgentBehaviorOptions) obj;
        return startupLoadBalancing == other.startupLoadBalancing && startupWithGrailEnabled == other.startupWithGrailEnabled;
    }

    @Override
    public String toString() {
        return "AgentBehaviorOptions{" +
                "startupLoadBalancing=" + startupLoadBalancing +
                ", startupWithGrailEnabled=" + startupWithGrailEnabled +
                "}";
    }
}
