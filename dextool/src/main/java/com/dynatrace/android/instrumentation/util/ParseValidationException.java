package com.dynatrace.android.instrumentation.util;

/**
 * Thrown when the output of an external tool does not hold what is needed.
 */
public class ParseValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseValidationException(String message) {
        super(message);
    }
}
