/*
 * Configuration builder preset to AgentMode.APP_MON; callers supply only the application ID and
 * agent path.
 */
package com.dynatrace.android.agent.conf;

public class AppMonConfigurationBuilder extends ConfigurationBuilder{
	public AppMonConfigurationBuilder(String applicationID, String agentPath) {
		super(AgentMode.APP_MON, applicationID, agentPath);
	}
}
