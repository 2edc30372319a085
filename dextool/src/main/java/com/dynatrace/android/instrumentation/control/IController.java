package com.dynatrace.android.instrumentation.control;

import com.dynatrace.android.instrumentation.diag.logging.ILogger;

import java.util.Properties;

/**
 * Holds what the tools share in one process: the logger and the configuration environment.
 */
public interface IController {

    ILogger getLogger();

    /**
     * Applies configuration. The key {@code comp.diag.logger.class} names the ILogger class to log
     * through from now on.
     */
    void updateConfig(Properties config);

    ControllerEnv getEnv();
}
