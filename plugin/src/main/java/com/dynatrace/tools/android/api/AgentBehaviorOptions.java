/*
 * Read-only view of the two agent startup flags a configuration carries.
 */
package com.dynatrace.tools.android.api;

public interface AgentBehaviorOptions {

    boolean isStartupLoadBalancing();

    boolean isStartupWithGrailEnabled();
}
