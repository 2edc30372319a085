/*
 * Keeps one attached session replay provider and a list of agent state listeners, and forwards
 * agent events to them. agentStarted attaches a new provider's listeners under the class lock,
 * then tells every listener gathered so far of the start. The other methods pass session and
 * server changes to the same list. Listeners come only from agentStarted, so events forwarded
 * before its first call with a provider reach no one.
 */
package com.dynatrace.android.agent;

import android.app.Application;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.ConfigurationPreset;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.conf.ServerConfiguration;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.ragetap.detection.RageTapDetector;
import com.dynatrace.android.ragetap.detection.RageTapListener;
import com.dynatrace.android.window.OnTouchEventListener;
import com.dynatrace.android.window.WindowListenerInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the components of a SessionReplayComponentProvider to the agent: its window listeners and
 * rage tap listener (when rage tap detection is on) go on every activity window, and its agent
 * state listener hears of the agent start, new sessions and server changes.
 */
public final class SessionReplayComponents {

    /**
     * A copy-on-write list lets the forwarding methods iterate without the class lock while
     * agentStarted adds to it. Each loop sees the list as it was when the loop began.
     */
    private static final List<AgentStateListener> agentStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Compared by identity. Passing the same provider again attaches nothing, while a different
     * provider adds its listeners to those already present, because the list is never cleared.
     */
    private static SessionReplayComponentProvider attachedProvider;

    private SessionReplayComponents() {
    }

    /**
     * Called when the agent has started. The provider's listeners are attached the first time it
     * is seen; a null provider changes nothing.
     */
    public static void agentStarted(Application application, SessionReplayComponentProvider provider,
                                    Configuration configuration, ServerConfiguration serverConfiguration,
                                    PrivacyRules privacyRules) {
        synchronized (SessionReplayComponents.class) {
            if (provider != null && provider != attachedProvider) {
                attachedProvider = provider;
                AgentStateListener stateListener = provider.generateAgentStateListener();
                if (stateListener != null) {
                    agentStateListeners.add(stateListener);
                }
                List<OnTouchEventListener> touchListeners = new ArrayList<>();
                RageTapListener rageTapListener = provider.generateRageTapListener();
                // The detector wraps the provider's listener only when the preset enables rage tap
                // detection; otherwise the window installer gets an empty touch listener list.
                if (rageTapListener != null && new ConfigurationPreset().isRageTapDetectionEnabled()) {
                    touchListeners.add(new RageTapDetector(rageTapListener));
                }
                application.registerActivityLifecycleCallbacks(
                        new WindowListenerInstaller(provider.generateWindowListenerFactory(), touchListeners));
            }
        }
        // Runs outside the lock on every call, so a repeated agentStarted with an already attached
        // provider tells the listeners of the start again.
        for (AgentStateListener listener : agentStateListeners) {
            listener.onAgentStarted(application, configuration, serverConfiguration, privacyRules);
        }
    }

    public static void newSessionStarted(Session session, int serverId) {
        for (AgentStateListener listener : agentStateListeners) {
            listener.onNewSessionStarted(session, serverId);
        }
    }

    public static void sessionStatusChanged(Session session, ServerConfiguration serverConfiguration) {
        for (AgentStateListener listener : agentStateListeners) {
            listener.onSessionStatusChanged(session, serverConfiguration);
        }
    }

    public static void serverConfigurationChanged(ServerConfiguration serverConfiguration) {
        for (AgentStateListener listener : agentStateListeners) {
            listener.onServerConfigurationChanged(serverConfiguration);
        }
    }

    public static void serverIdForceChanged(int serverId) {
        for (AgentStateListener listener : agentStateListeners) {
            listener.onServerIdForceChanged(serverId);
        }
    }
}
