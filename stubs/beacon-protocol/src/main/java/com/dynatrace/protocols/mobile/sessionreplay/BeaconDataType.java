package com.dynatrace.protocols.mobile.sessionreplay;

/** Stand-in for the beacon protocol library: the kind of payload a beacon carries. */
public enum BeaconDataType {
    JSON, IMAGE, REASON, SELF_MONITORING
}
