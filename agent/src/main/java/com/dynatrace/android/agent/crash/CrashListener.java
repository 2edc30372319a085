package com.dynatrace.android.agent.crash;

/**
 * Told of a crash before the app goes down.
 */
public interface CrashListener {

    void notifyJavaCrash(Thread thread, Throwable exception);

    void notifyCustomCrash(String platformType, String crashName, String reason, String stacktrace);
}
