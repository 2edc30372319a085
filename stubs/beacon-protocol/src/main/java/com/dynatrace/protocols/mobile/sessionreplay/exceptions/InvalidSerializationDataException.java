package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

/** Stand-in for the beacon protocol library: thrown by the builder when the data given to the builder is missing or cannot be written. */
public class InvalidSerializationDataException extends RuntimeException {
    public InvalidSerializationDataException(String message) {
        super(message);
    }
}
