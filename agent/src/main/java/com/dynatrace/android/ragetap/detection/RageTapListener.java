package com.dynatrace.android.ragetap.detection;

import com.dynatrace.android.agent.data.Session;

/**
 * Told of each rage tap, with the session it happened in.
 */
public interface RageTapListener {

    void onRageTap(Session session, RageTap rageTap, boolean evaluateSessionSplit);
}
