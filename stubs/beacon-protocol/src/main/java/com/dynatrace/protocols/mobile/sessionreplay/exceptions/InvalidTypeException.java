package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

/** Stand-in for the beacon protocol library: thrown by the builder when the beacon type is missing or does not fit the data. */
public class InvalidTypeException extends RuntimeException {
    public InvalidTypeException(String message) {
        super(message);
    }
}
