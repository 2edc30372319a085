/*
 * Holds the property keys read from the agent property file and the environment. Also holds the
 * method-count limits that decide whether a DEX file is split.
 */
package com.dynatrace.android.instrumentation.multidex;

/**
 * 
 * This class holds constants for use by multidex classes.
 * 
 */
public class MultidexConstants {
    
    /* property keys */
    public static final String LOG_TAG_PREFIX = "caa-j";
    protected static final String TOOL_PATHS_KEY = "TOOL_PATHS";
    protected static final String JAVA_OPTIONS_KEY = "JAVA_OPTIONS";
    public static final String LOG_LEVEL_KEY = "DTXLogLevel";
    public static final String MULTIDEX_KEEP_KEY = "DTXMultiDexKeep";
    public static final String MULTIDEX_KEEP_FILE_KEY = "DTXMultiDexKeepFile";
    public static final String PRIMARY_DEX_LIMIT_KEY = "DTXPrimaryDexLimit";
    public static final String SECONDARY_DEX_LIMIT_KEY = "DTXSecondaryDexLimit";
    

    protected static final int MAX_DEX_LIMIT = 65535;
    protected static final int SPLIT_THRESHOLD = 2016;
    /**
     * 65535 − 2016 = 63519 methods for classes.dex.
     */
    public static final int PRIMARY_DEX_DEFAULT_LIMIT = MAX_DEX_LIMIT - SPLIT_THRESHOLD;
    /**
     * 65535 − 50 = 65485 methods for every other DEX file.
     */
    public static final int SECONDARY_DEX_DEFAULT_LIMIT = MAX_DEX_LIMIT - 50;
}
