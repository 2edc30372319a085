/*
 * Wraps an anonymous java.util.logging Logger whose only handler prints each formatted record to
 * System.out and flushes at once. The LogLevel in logLevel is mirrored into the JUL logger's
 * level, so records below it are dropped before reaching the handler, and the
 * logDebug()/logVerbose() queries answer from the same field. Each log call builds a LogRecord
 * whose logger name carries the tag, which LogFormatter prints in front of the message.
 */
package com.dynatrace.android.instrumentation.diag.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger writing one line per message to standard output through java.util.logging. Subclasses
 * change the line layout by returning their own formatter from {@link #getFormatter()}.
 */
public class BaseLogger implements ILogger {

    /**
     * Anonymous, so it sits outside the LogManager's named loggers; its parent is the root logger.
     */
    private final Logger logger = Logger.getAnonymousLogger();
    private LogLevel logLevel = LogLevel.INFO;

    public BaseLogger() {
        // Without this, the root logger's console handler would also print each record, to
        // standard error.
        logger.setUseParentHandlers(false);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialised.
        final Formatter formatter = getFormatter();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.print(formatter.format(record));
                System.out.flush();
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        };
        // The handler lets everything through; filtering is left to the logger level set by
        // setLogLevel.
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        setLogLevel(logLevel);
    }

    protected Formatter getFormatter() {
        return new LogFormatter();
    }

    @Override
    public void setLogLevel(LogLevel level) {
        logLevel = level;
        // For example DEBUG maps to Level.FINE, so VERBOSE records at Level.FINEST are dropped.
        logger.setLevel(level.getLevel());
    }

    @Override
    public boolean logDebug() {
        // The enum runs from VERBOSE to ERROR, so compareTo <= 0 means DEBUG or finer; at the
        // default INFO this is false.
        return logLevel.compareTo(LogLevel.DEBUG) <= 0;
    }

    @Override
    public boolean logVerbose() {
        return logLevel.compareTo(LogLevel.VERBOSE) <= 0;
    }

    @Override
    public void logDebug(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg, null);
    }

    @Override
    public void logInfo(String tag, String msg) {
        log(LogLevel.INFO, tag, msg, null);
    }

    @Override
    public void logWarn(String tag, String msg) {
        log(LogLevel.WARN, tag, msg, null);
    }

    @Override
    public void logError(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg, null);
    }

    @Override
    public void logError(String tag, String msg, Throwable t) {
        log(LogLevel.ERROR, tag, msg, t);
    }

    private void log(LogLevel level, String tag, String msg, Throwable t) {
        LogRecord record = new LogRecord(level.getLevel(), msg);
        // The tag travels in the logger name field, which LogFormatter prints.
        record.setLoggerName(tag);
        record.setThrown(t);
        logger.log(record);
    }

    /**
     * Formats a record as "LEVEL tag: message", followed by the stack trace of a thrown exception.
     */
    protected class LogFormatter extends Formatter {

        protected LogFormatter() {
            super();
        }

        @Override
        public String format(LogRecord record) {
            return formatRecord(record).append(System.lineSeparator()).toString();
        }

        protected StringBuilder formatRecord(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            // For example, an info record with tag caa-jUtility and message "Running [x]" becomes
            // "INFO caa-jUtility: Running [x]"; warnings and errors show WARNING and SEVERE.
            sb.append(record.getLevel().getName()).append(' ').append(record.getLoggerName()).append(": ")
                .append(formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                // trim drops the trailing line break of the stack trace, so format() ends the
                // record with exactly one line separator.
                sb.append(System.lineSeparator()).append(sw.toString().trim());
            }
            return sb;
        }
    }
}
