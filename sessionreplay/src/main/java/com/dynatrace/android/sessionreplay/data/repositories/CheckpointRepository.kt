/*
 * Forwards checkpoint lookups, creation and deletion to CheckpointDAO, passing arguments and
 * Result values through unchanged and adding no logic of its own.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.CheckpointDAO
import com.dynatrace.android.sessionreplay.model.Checkpoint
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result

internal class CheckpointRepository(private val checkpointDAO: CheckpointDAO) {

    fun get(checkpointId: Long): Result<Checkpoint, DataError> {
        return checkpointDAO.get(checkpointId)
    }

    fun create(checkpoint: Checkpoint, eventId: String): Result<Checkpoint, DataError> {
        return checkpointDAO.create(checkpoint, eventId)
    }

    /**
     * Returns nothing, so the caller gets no signal about whether a row was removed.
     */
    fun delete(checkpointId: Long) {
        checkpointDAO.delete(checkpointId)
    }
}
