package com.dynatrace.tools.android;

/**
 * Notations of the runtime dependencies the plugin adds; their version is the plugin's own.
 */
public final class DependencyProducer {

    private static final String GROUP = "com.dynatrace.agent";

    private DependencyProducer() {
    }

    public static String mobileAgent() {
        return notation("agent");
    }

    public static String sessionReplay() {
        return notation("sessionreplay");
    }

    public static String sessionReplayNoop() {
        return notation("sessionreplay-noop");
    }

    static String notation(String artifact) {
        return GROUP + ":" + artifact + ":" + Version.getVersion();
    }
}
