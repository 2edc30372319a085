package com.dynatrace.android.agent.conf;

/**
 * The kind of server the agent reports to.
 */
public enum AgentMode {
	APP_MON,
	SAAS
}
