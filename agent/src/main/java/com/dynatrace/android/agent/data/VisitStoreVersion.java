/*
 * Maps an integer version number from a visit store response onto one of two enum constants,
 * falling back to a default the caller supplies when no constant matches.
 */
package com.dynatrace.android.agent.data;

/**
 * Enum representing the different VisitStoreVersions that can result from a visitstore request.
 */
public enum VisitStoreVersion {
    V1_SERVER_SPLITTING(1),
    V2_AGENT_SPLITTING(2);

    private int internalValue;

    private VisitStoreVersion(int internalValue) {
        this.internalValue = internalValue;
    }

    /**
     * Scans values() in order; for example, response 2 yields V2_AGENT_SPLITTING, while 0 or 3
     * returns defaultValue unchanged, even if it is null.
     */
    public static VisitStoreVersion fromServerResponse(int response, VisitStoreVersion defaultValue) {
        for (VisitStoreVersion version : values()) {
            if (version.internalValue == response) {
                return version;
            }
        }
        return defaultValue;
    }

    public int getInternalValue() {
        return internalValue;
    }
}
