/*
 * Holds the default value, false, for each of the three debug flags; the private constructor
 * blocks instantiation.
 */
package com.dynatrace.tools.android.api;

public final class DebugOptionsDefaults {
    public static final boolean AGENT_LOGGING = false;
    public static final boolean BYTE_CODE_VERIFICATION = false;
    public static final boolean FAIL_ON_WARNINGS = false;

    private DebugOptionsDefaults() {
    }
}
