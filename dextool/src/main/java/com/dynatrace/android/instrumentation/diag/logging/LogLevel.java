package com.dynatrace.android.instrumentation.diag.logging;

import java.util.logging.Level;

/**
 * Log levels from the finest (VERBOSE) to the coarsest (ERROR).
 */
public enum LogLevel {
    VERBOSE(Level.FINEST),
    DEBUG(Level.FINE),
    INFO(Level.INFO),
    WARN(Level.WARNING),
    ERROR(Level.SEVERE);

    private final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
