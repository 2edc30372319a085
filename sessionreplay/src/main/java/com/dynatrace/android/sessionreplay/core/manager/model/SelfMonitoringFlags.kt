/*
 * Decodes an integer bitmask into two boolean switches: bit 0 enables self-monitoring collection
 * and bit 1 enables sending.
 */
package com.dynatrace.android.sessionreplay.core.manager.model

import java.util.BitSet

internal data class SelfMonitoringFlags(val selfmonitoring: Int) {
    /**
     * Example: 2 (binary 10) enables sending only, and 3 enables both; a negative input
     * sign-extends into bits 32–63, which neither flag reads.
     */
    private val flags = BitSet.valueOf(longArrayOf(selfmonitoring.toLong()))

    companion object {
        const val FS_SELFMONITORING_COLLECTION_ENABLED_FLAG = 0
        const val FS_SELFMONITORING_SENDING_ENABLED_FLAG = 1
    }

    fun isFSSelfMonitoringSendingEnabled(): Boolean =
        flags.get(FS_SELFMONITORING_SENDING_ENABLED_FLAG)

    fun isFSSelfMonitoringCollectionEnabled(): Boolean =
        flags.get(FS_SELFMONITORING_COLLECTION_ENABLED_FLAG)
}
