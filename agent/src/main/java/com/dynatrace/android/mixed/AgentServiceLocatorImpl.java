/*
 * Implements the locator with fixed answers: init does nothing, both provide methods return null,
 * and useMixedAgent reports false.
 */
package com.dynatrace.android.mixed;

import android.content.Context;

import com.dynatrace.android.agent.OneAgentStartup;
import com.dynatrace.android.agent.communication.CommunicationManagerBridge;

/**
 * Default locator that provides no external implementations and does not use the mixed agent.
 */
public class AgentServiceLocatorImpl implements AgentServiceLocator {

    /**
     * The constructor arguments are accepted but never stored, so no other method depends on them.
     */
    public AgentServiceLocatorImpl(String version, String applicationId, String beaconUrl, Context context) {
    }

    @Override
    public void init() {
    }

    @Override
    public CommunicationManagerBridge provideCommunicationManagerBridge() {
        return null;
    }

    @Override
    public OneAgentStartup provideOneAgentStartup() {
        return null;
    }

    @Override
    public boolean useMixedAgent() {
        // Constant false, unaffected by the constructor arguments or by whether init was called
        // first.
        return false;
    }
}
