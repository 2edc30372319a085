package com.dynatrace.android.agent.crash;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Becomes the default uncaught exception handler when the first listener registers. An uncaught
 * exception goes to every registered listener, then to the handler that was installed before.
 */
public final class CrashCatcher implements Thread.UncaughtExceptionHandler {

    private static final String LOGTAG = Global.LOG_PREFIX + CrashCatcher.class.getSimpleName();

    private static final List<CrashListener> listeners = new CopyOnWriteArrayList<>();
    private static CrashCatcher installed;

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashCatcher(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static synchronized void registerUncaughtExceptionListener(CrashListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (installed == null || Thread.getDefaultUncaughtExceptionHandler() != installed) {
            installed = new CrashCatcher(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    public static void unregisterUncaughtExceptionListener(CrashListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // A catcher that a newer one replaced only passes the crash on, so listeners hear it once.
        if (this == installed) {
            for (CrashListener listener : listeners) {
                try {
                    listener.notifyJavaCrash(thread, exception);
                } catch (Exception e) {
                    Utility.zlogE(LOGTAG, "crash listener failed: " + e);
                }
            }
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }
}
