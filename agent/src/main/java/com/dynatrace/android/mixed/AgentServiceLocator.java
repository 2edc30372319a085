package com.dynatrace.android.mixed;

import com.dynatrace.android.agent.OneAgentStartup;
import com.dynatrace.android.agent.communication.CommunicationManagerBridge;

/**
 * Interface definition of Agent Service Locator
 */
public interface AgentServiceLocator {

    void init();

    /**
     * @return instance of OneAgentStartup
     */
    OneAgentStartup provideOneAgentStartup();

    /**
     * Reports whether the mixed agent is in use; the default locator always answers false.
     */
    boolean useMixedAgent();

    /**
     * @return instance of CommunicationManagerBridge
     */
    CommunicationManagerBridge provideCommunicationManagerBridge();
}
