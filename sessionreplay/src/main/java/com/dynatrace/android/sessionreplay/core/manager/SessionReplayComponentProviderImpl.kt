/*
 * Supplies the agent with session replay components: an agent state listener wired to
 * SessionReplayManager's lifecycle and config handlers, a window listener factory and a rage tap
 * listener.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.agent.AgentStateListener
import com.dynatrace.android.agent.SessionReplayComponentProvider
import com.dynatrace.android.ragetap.detection.RageTapListener
import com.dynatrace.android.sessionreplay.core.manager.listeners.NotificationsListener
import com.dynatrace.android.sessionreplay.core.manager.listeners.ReplayRageTapListener

class SessionReplayComponentProviderImpl : SessionReplayComponentProvider {
    /**
     * Each call builds a new listener and passes the handlers that SessionReplayManager holds at
     * the time of the call.
     */
    override fun generateAgentStateListener(): AgentStateListener =
        NotificationsListener(
            SessionReplayManager.lifecycleHandler,
            SessionReplayManager.configHandler,
        )

    override fun generateWindowListenerFactory(): SessionReplayWindowListenerFactory = SessionReplayWindowListenerFactory()

    override fun generateRageTapListener(): RageTapListener = ReplayRageTapListener()
}
