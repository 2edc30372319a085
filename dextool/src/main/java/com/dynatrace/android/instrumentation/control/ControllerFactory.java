/*
 * Keeps one IController per process in a static field, created on demand as a DefaultController.
 * DefaultController holds the logger and a ControllerEnv: updateConfig can swap the logger for a
 * class named in the configuration, while getEnv returns the same ControllerEnv for the
 * controller's whole life.
 */
package com.dynatrace.android.instrumentation.control;

import com.dynatrace.android.instrumentation.diag.logging.BaseLogger;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;

import java.util.Properties;

/**
 * Gives access to the one controller of the process. The get methods return it or null if none is
 * installed yet; the create methods and getDefaultController install it first if needed.
 */
public class ControllerFactory {

    /**
     * The key updateConfig reads to find the logger class.
     */
    static final String LOGGER_CLASS_KEY = "comp.diag.logger.class";

    private static IController controller;

    public static synchronized IController getController() {
        return controller;
    }

    public static IController getInstalledController() {
        return getController();
    }

    /**
     * Synchronized like getController, so threads racing here still create only one controller.
     */
    public static synchronized IController createController() {
        if (controller == null) {
            controller = new DefaultController();
        }
        return controller;
    }

    public static IController createDefaultController() {
        return createController();
    }

    public static IController getDefaultController() {
        return createController();
    }

    private static class DefaultController implements IController {
        private ILogger logger = new BaseLogger();
        private final ControllerEnv env = new ControllerEnv();

        @Override
        public ILogger getLogger() {
            return logger;
        }

        @Override
        public void updateConfig(Properties config) {
            String loggerClass = config.getProperty(LOGGER_CLASS_KEY);
            if (loggerClass != null) {
                try {
                    // The named class needs an accessible no-argument constructor; when loading or
                    // instantiating fails, the current logger stays in place and reports the error
                    // itself.
                    logger = (ILogger) Class.forName(loggerClass).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    logger.logError("caa-jControllerFactory", "Cannot create logger " + loggerClass, e);
                }
            }
        }

        @Override
        public ControllerEnv getEnv() {
            return env;
        }
    }
}
