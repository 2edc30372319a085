/*
 * Read-only view of the Session Replay switch and its Compose switch.
 */
package com.dynatrace.tools.android.api;

public interface SessionReplayOptions {

    boolean isEnabled();

    boolean isComposeEnabled();
}
