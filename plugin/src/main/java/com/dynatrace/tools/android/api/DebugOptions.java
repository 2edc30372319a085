/*
 * Read-only view of the debug settings: an agent logging flag plus two deprecated flags, one for
 * bytecode verification and one for failing the build on warnings, each read through a boolean
 * getter.
 */
package com.dynatrace.tools.android.api;

/**
 * Implemented by com.dynatrace.tools.android.dsl.DebugOptions, whose setters fill these three
 * flags.
 */
@SuppressWarnings("unused")
public interface DebugOptions {
    /**
     * Get the enable Agent Logging flag. If enabled the Dynatrace agent will emit logs that can be viewed in the LogCat window
     *
     * @return true to enable Agent Logging.
     */
    boolean isAgentLogging();

    /**
     * Get the enable Bytecode verification flag.
     *
     * @return true to enable bytecode verification.
     */
    @Deprecated
    boolean isByteCodeVerification();

    /**
     * Get the enable Fail on warnings flag. If enabled the build will fail if any warnings
     * will be produced.
     *
     * @return true to fail on warnings.
     */
    @Deprecated
    boolean isFailOnWarnings();
}
