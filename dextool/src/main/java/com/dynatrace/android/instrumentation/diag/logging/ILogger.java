package com.dynatrace.android.instrumentation.diag.logging;

/**
 * Logger of the instrumentation tools. Each message carries the tag of the class that logs it.
 */
public interface ILogger {

    /**
     * @return true if debug messages are logged
     */
    boolean logDebug();

    /**
     * @return true if verbose messages are logged
     */
    boolean logVerbose();

    void logDebug(String tag, String msg);

    void logInfo(String tag, String msg);

    void logWarn(String tag, String msg);

    void logError(String tag, String msg);

    void logError(String tag, String msg, Throwable t);

    void setLogLevel(LogLevel level);
}
