package com.dynatrace.android.mixed;

import android.content.Context;

import com.dynatrace.android.agent.communication.CommunicationManagerBridge;

/**
 * This standalone agent implementation
 * of class AgentServiceLocator
 */
public class AgentServiceLocatorImpl implements AgentServiceLocator
{
    /**
     * CommunicationManagerBridge even if this standalone agent
     * implementation will never inject one
     */
    private CommunicationManagerBridge bridge = null;

    /**
     * Constructor
     * <p>
     * None of the parameters are used.
     * </p>
     *
     * @param version       Version
     * @param applicationId ApplicationId
     * @param beaconUrl     BeaconUrl
     * @param context       Context
     */
    public AgentServiceLocatorImpl(String version, String applicationId, String beaconUrl, Context context)
    {
    }


    /**
     * Tells whether the mixed agent is used
     *
     * @return always false
     */
    @Override
    public boolean useMixedAgent()
    {
        // Always false, since this standalone implementation has no mixed agent to hand work to.
        return false;
    }


    /**
     * Does nothing
     */
    @Override
    public void init()
    {
    }


    /**
     * The CommunicationManagerBridge
     *
     * @return null
     */
    @Override
    public CommunicationManagerBridge provideCommunicationManagerBridge()
    {
        // Nothing in this class assigns bridge, so this always returns null and callers must
        // handle that case.
        return bridge;
    }

}
