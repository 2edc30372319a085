/*
 * Checks how CrashCatcher passes on an uncaught exception: each registered CrashListener hears it
 * first, then the default handler that was set before. Each test saves the process-wide default
 * handler and puts it back in finally, because a leftover handler would change what later tests in
 * the same JVM see.
 */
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
        // Set before registering, and the assertions expect crashes to reach this handler after
        // the listeners.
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
            // The thread has no handler of its own, so its exception goes to the default handler.
            // That handler runs on the dying thread before it ends, so join returns only after the
            // handling is done.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            thread.start();
            thread.join();
            // The listener comes first, with the name of the crashing thread, and the previous
            // handler comes second.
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

    @Test
    public void listenersHearACrashOnceWhenAnotherHandlerWasSetInBetween() throws Exception {
        List<String> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashListener first = listener(seen, "first");
        CrashListener second = listener(seen, "second");
        try {
            CrashCatcher.registerUncaughtExceptionListener(first);
            // another crash reporter takes over and passes crashes on to the catcher
            Thread.UncaughtExceptionHandler catcher = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(catcher::uncaughtException);
            CrashCatcher.registerUncaughtExceptionListener(second);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
            // Each listener appears once, in registration order, even though a different handler
            // now sits in front of the catcher.
            assertEquals(List.of("first boom", "second boom"), seen);
        } finally {
            // Unregistered so that neither listener hears crashes from later tests.
            CrashCatcher.unregisterUncaughtExceptionListener(first);
            CrashCatcher.unregisterUncaughtExceptionListener(second);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private static CrashListener listener(List<String> seen, String name) {
        return new CrashListener() {
            @Override
            public void notifyJavaCrash(Thread thread, Throwable exception) {
                seen.add(name + " " + exception.getMessage());
            }

            @Override
            public void notifyCustomCrash(String platformType, String crashName, String reason, String stacktrace) {
            }
        };
    }
}
