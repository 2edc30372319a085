/*
 * Signals that two DEX files were left unmerged; mergeDexFiles throws it when combined methods
 * exceed METHOD_LIMIT.
 */
package com.dynatrace.android.instrumentation;

public class DexMergeSkipException extends InstrumentationException {
    private static final long serialVersionUID = 2347319615019833872L;
    
    public DexMergeSkipException(String message) {
        super(message);
    }
}
