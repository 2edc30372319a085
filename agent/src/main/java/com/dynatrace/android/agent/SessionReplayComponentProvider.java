package com.dynatrace.android.agent;

import com.dynatrace.android.ragetap.detection.RageTapListener;
import com.dynatrace.android.window.WindowListenerFactory;

/**
 * Gives the agent the listeners of a session replay component. The agent gets it from
 * ConfigurationPreset.getSessionReplayComponentProvider().
 */
public interface SessionReplayComponentProvider {

    AgentStateListener generateAgentStateListener();

    WindowListenerFactory generateWindowListenerFactory();

    RageTapListener generateRageTapListener();
}
