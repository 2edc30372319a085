package com.dynatrace.android.agent;

/**
 * Start-up hook of a second agent generation that an AgentServiceLocator may provide.
 */
public interface OneAgentStartup {
}
