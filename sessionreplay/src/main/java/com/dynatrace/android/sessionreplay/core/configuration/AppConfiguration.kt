package com.dynatrace.android.sessionreplay.core.configuration

/**
 * Describes the retention time of data.
 */
interface AppConfiguration {
    /**
     * Short retention time of data.
     */
    val shortRetentionTime: Long

    /**
     * Long retention time of data.
     */
    val longRetentionTime: Long
}
