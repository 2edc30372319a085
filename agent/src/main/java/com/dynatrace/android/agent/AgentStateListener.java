package com.dynatrace.android.agent;

import android.app.Application;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.conf.ServerConfiguration;
import com.dynatrace.android.agent.data.Session;

/**
 * Told by the agent when it starts, when a session starts or changes status and when the server
 * sends a new configuration or server id.
 */
public interface AgentStateListener {

    void onAgentStarted(Application application, Configuration configuration, ServerConfiguration serverConfiguration,
                        PrivacyRules privacyRules);

    void onNewSessionStarted(Session session, int serverId);

    void onSessionStatusChanged(Session session, ServerConfiguration serverConfiguration);

    void onServerConfigurationChanged(ServerConfiguration serverConfiguration);

    void onServerIdForceChanged(int serverId);
}
