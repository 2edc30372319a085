package com.dynatrace.tools.android;

/**
 * Unchecked failure of the instrumentation; it stops the build with the message (and cause).
 */
public class InstrumentationException extends RuntimeException {

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }
}
