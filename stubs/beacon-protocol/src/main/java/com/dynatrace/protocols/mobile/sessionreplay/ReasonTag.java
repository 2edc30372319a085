package com.dynatrace.protocols.mobile.sessionreplay;

/** Stand-in for the beacon protocol library: why a REASON beacon replaces the session data. */
public enum ReasonTag {
    REASON_RETENTION_TIME
}
