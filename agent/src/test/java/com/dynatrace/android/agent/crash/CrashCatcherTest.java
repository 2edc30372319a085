package com.dynatrace.android.agent.crash;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrashCatcherTest {

    @Test
    public void uncaughtExceptionReachesListenersThenPreviousHandler() throws Exception {
        List<String> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add("previous " + e.getMessage()));
        CrashListener listener = new CrashListener() {
            @Override
            public void notifyJavaCrash(Thread thread, Throwable exception) {
                seen.add("listener " + thread.getName() + " " + exception.getMessage());
            }

            @Override
            public void notifyCustomCrash(String platformType, String crashName, String reason, String stacktrace) {
            }
        };
        try {
            CrashCatcher.registerUncaughtExceptionListener(listener);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            thread.start();
            thread.join();
            assertEquals(List.of("listener worker boom", "previous boom"), seen);

            // an unregistered listener is no longer told, the previous handler still is
            CrashCatcher.unregisterUncaughtExceptionListener(listener);
            seen.clear();
            Thread second = new Thread(() -> {
                throw new IllegalStateException("again");
            });
            second.start();
            second.join();
            assertEquals(List.of("previous again"), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
