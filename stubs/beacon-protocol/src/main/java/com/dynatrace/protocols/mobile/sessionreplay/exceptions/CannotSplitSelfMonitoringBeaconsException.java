package com.dynatrace.protocols.mobile.sessionreplay.exceptions;

/** Stand-in for the beacon protocol library: thrown by the builder when self-monitoring data does not fit into one beacon. */
public class CannotSplitSelfMonitoringBeaconsException extends RuntimeException {
    public CannotSplitSelfMonitoringBeaconsException(String message) {
        super(message);
    }
}
