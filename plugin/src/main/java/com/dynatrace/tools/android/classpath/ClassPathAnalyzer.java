/*
 * Looks up agent class files as resources of the given class loader. When one is missing it throws
 * InstrumentationException, which stops the build. The Session Replay class is required only when
 * the caller passes true.
 */
package com.dynatrace.tools.android.classpath;

import com.dynatrace.tools.android.InstrumentationException;

/**
 * Checks that the runtime classes the instrumented code calls are on the class path.
 */
public class ClassPathAnalyzer {

    /**
     * Resource paths use slashes and the .class suffix, the form ClassLoader.getResource expects.
     */
    private static final String AGENT_CLASS = "com/dynatrace/android/callback/Callback.class";
    private static final String SESSION_REPLAY_CLASS =
            "com/dynatrace/android/internal/api/InstrumentorApi.class";

    private final ClassLoader classLoader;

    public ClassPathAnalyzer(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void verifyClassPath(boolean sessionReplayEnabled) {
        if (classLoader.getResource(AGENT_CLASS) == null) {
            throw new InstrumentationException(
                    "The Dynatrace agent is missing on the class path of the application");
        }
        if (sessionReplayEnabled && classLoader.getResource(SESSION_REPLAY_CLASS) == null) {
            throw new InstrumentationException(
                    "Session Replay is enabled, but it is missing on the class path of the application");
        }
    }
}
