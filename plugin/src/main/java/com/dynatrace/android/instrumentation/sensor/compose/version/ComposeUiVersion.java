/*
 * Compose UI releases in ascending order, with mappings from a release to the internal API it uses
 * and ordering helpers built on the enum's natural order.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeUiVersion {
    V1_4,
    V1_5,
    V1_6,
    V1_7,
    V1_8,
    V1_9,
    V1_10,
    V1_11,
    V1_12;

    /**
     * Groups releases into three API generations: V1_4 uses compose14, V1_5 and V1_6 use
     * compose15, and V1_7 onward use compose17. A constant added without a case falls to default
     * and gets compose14.
     */
    static String getVersionPackage(ComposeUiVersion version) {
        switch (version) {
            case V1_7:
            case V1_8:
            case V1_9:
            case V1_10:
            case V1_11:
            case V1_12:
                return "com/dynatrace/android/internal/api/compose17";
            case V1_5:
            case V1_6:
                return "com/dynatrace/android/internal/api/compose15";
            case V1_4:
            default:
                return "com/dynatrace/android/internal/api/compose14";
        }
    }

    static String getInstrumentorApi(ComposeUiVersion version) {
        switch (version) {
            case V1_7:
            case V1_8:
            case V1_9:
            case V1_10:
            case V1_11:
            case V1_12:
                return "com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi";
            case V1_5:
            case V1_6:
                return "com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi";
            case V1_4:
            default:
                return "com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi";
        }
    }

    /**
     * All four comparisons use compareTo, which follows declaration order, so the constants must
     * stay listed oldest first; for example, V1_12.isLater(V1_7) is true.
     */
    public boolean isLater(ComposeUiVersion toCompare) {
        return this.compareTo(toCompare) > 0;
    }

    public boolean isLaterOrEqual(ComposeUiVersion toCompare) {
        return this.compareTo(toCompare) >= 0;
    }

    public boolean isPreviousOrEqual(ComposeUiVersion toCompare) {
        return this.compareTo(toCompare) <= 0;
    }

    public boolean isPrevious(ComposeUiVersion toCompare) {
        return this.compareTo(toCompare) < 0;
    }
}
