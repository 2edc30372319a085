/*
 * Holds one serialized payload with its protocol version, visit id and start time as a storable
 * job. Equality and hashing compare the bytes by content rather than by array reference.
 */
package com.dynatrace.android.sessionreplay.model

import com.dynatrace.android.sessionreplay.Constants
import java.io.Serializable
import java.util.Date
import java.util.UUID

/**
 * Job meant to be stored in the database
 */
internal class DataJob(
    val protocolVersion: Int,
    val data: ByteArray,
    val visitId: String,
    val startTime: Date,
    val id: String = UUID.randomUUID().toString()
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DataJob) {
            return false
        }
        if (this.protocolVersion != other.protocolVersion) {
            return false
        }
        // ByteArray equality is by reference by default, so contentEquals is needed for two jobs
        // with the same bytes to match.
        if (!this.data.contentEquals(other.data)) {
            return false
        }
        if (this.visitId != other.visitId) {
            return false
        }
        if (this.startTime != other.startTime) {
            return false
        }
        if (this.id != other.id) {
            return false
        }
        return true
    }

    /**
     * Folds in the same fields that equals compares, multiplying by 31 at each step, so jobs equal
     * by content get the same hash.
     */
    override fun hashCode(): Int {
        var result = protocolVersion
        result = Constants.HASHCODE_MULTIPLIER * result + data.contentHashCode()
        result = Constants.HASHCODE_MULTIPLIER * result + visitId.hashCode()
        result = Constants.HASHCODE_MULTIPLIER * result + startTime.hashCode()
        result = Constants.HASHCODE_MULTIPLIER * result + id.hashCode()
        return result
    }
}
