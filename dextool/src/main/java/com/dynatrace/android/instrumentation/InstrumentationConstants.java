/*
 * Shared constants for the instrumentation package: the log tag prefix, system property names,
 * DexInstrumenter messages, manifest tag and provider names, and option flags. Most are
 * package-private; only the flags and the options key are public.
 */
package com.dynatrace.android.instrumentation;

public class InstrumentationConstants {
    /**
     * logger tag prefix
     */
    static final String LOG_TAG_PREFIX = "caa-j";
    static final String TOOL_PATHS_PROPERTY = "TOOL_PATHS";
    static final String FW_APK_DIR_PROPERTY = "FW_APK_DIR";

    // Constants from DexInstrumenter
    /**
     * command line error message<br>
     * <b>usage:</b><br>
     *        &nbsp;&nbsp;DexInstrumenter input-dex-file [output-dex-file]
     */
    final static String MISSING_INPUT_MESSAGE = "Need an input DEX file (optionally followed by an output DEX file) name";
    final static String INPUT_FILE_LABEL = "Input file: ";
    final static String OUTPUT_FILE_LABEL = "Output file: ";
    final static String OPERATION_FAILED_MESSAGE = "The operation failed";
    final static String CREATED_SUFFIX = " created";
    final static String NEW_FILE_PREFIX = "new-";

    /**
     * ApkManifestEditor uses this both to recognise existing permission elements and to create new
     * ones.
     */
    final static String USES_PERMISSION_TAG = "uses-permission";
    final static String PROVIDER_TAG = "provider";
    /**
     * ApkManifestEditor.hasInstantRunProvider compares against this same class name, written there
     * as a literal.
     */
    final static String INSTANT_RUN_PROVIDER_CLASS = "com.android.tools.fd.runtime.InstantRunContentProvider";

    /**
     * Each flag is a distinct single bit, so flags can be combined: LOW | HIGH gives 0x0A.
     */
    final public static int OPTION_FLAG_LOW = 0x02;
    final public static int OPTION_FLAG_MID = 0x04;
    final public static int OPTION_FLAG_HIGH = 0x08;

    final public static String SPECIAL_INSTR_OPTIONS_KEY = "DTXSpecialInstrOptions";
}
