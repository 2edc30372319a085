package com.dynatrace.android.agent.communication;

import com.dynatrace.android.agent.conf.ServerConfiguration;

/**
 * Implementations receive the server configuration through start, and later server id or
 * configuration changes through the two update methods.
 */
public interface CommunicationManagerBridge {
    /**
     * Initializes the CommunicationManagerBridge.
     *
     * @param serverConfiguration The data that arrives from the server.
     */
    void start(ServerConfiguration serverConfiguration);

    /**
     * Updates the server id.
     *
     * @param serverID server id.
     */
    void updateServerId(int serverID);

    /**
     * updates the configuration in the new agent.
     *
     * @param serverConfig The data that arrives from the server.
     */
    void updateConfigurationInNewAgent(ServerConfiguration serverConfig);
}
