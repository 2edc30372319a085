/*
 * Looks up a session by visit id, creates a session chunk from it, builds a reason beacon carrying
 * the given reason tag, and sends that beacon for the chunk's visit. Each step runs only when the
 * one before it succeeded, so the calls always happen in this order. A failure to load the session
 * or to build the beacon is only logged. A failed send is passed to the session error handler, and
 * nothing is returned to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildReasonBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.toReasonBeaconData
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag

internal class SendReasonBeaconUseCase(
    private val getSessionUseCase: GetSessionUseCase,
    private val createSessionChunkUseCase: CreateSessionChunkUseCase,
    private val buildReasonBeaconUseCase: BuildReasonBeaconUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val sessionErrorHandler: SessionErrorHandler
) : UseCaseNoResult<SendReasonBeaconUseCase.Params> {

    override fun start(params: Params) {
        when (val result = getSessionUseCase.start(params.visitId)) {
            is Result.Success -> onGetSession(result.data, params.reason)
            is Result.Error -> DTLogger.error("Error getting session ${params.visitId}: ${result.error}")
        }
    }

    private fun onGetSession(session: Session, reason: ReasonTag) {
        // When createSessionChunkUseCase returns null, the flow ends here with no log entry and no
        // beacon sent.
        val sessionChunk = createSessionChunkUseCase.start(CreateSessionChunkUseCase.Params(session)) ?: return
        // The chunk and the reason tag are combined into reason beacon data, which is the only
        // input the builder receives.
        when (val result = buildReasonBeaconUseCase.start(BuildReasonBeaconUseCase.Params(sessionChunk.toReasonBeaconData(reason)))) {
            is Result.Success -> sendReasonBeacon(result.data, sessionChunk)
            is Result.Error -> DTLogger.error("Error building beacon for sessionChunk ${sessionChunk.visitId}: ${result.error}")
        }
    }

    private fun sendReasonBeacon(reasonBeacon: ByteArray, sessionChunk: SessionChunk) {
        // Unlike the earlier steps, a send failure goes to sessionErrorHandler rather than only to
        // the logger; success needs no further action.
        when (val result =
            sendBeaconUseCase.start(SendBeaconUseCase.Params(sessionChunk.visitId, reasonBeacon))) {
            is Result.Error -> sessionErrorHandler.handleBeaconError(
                "Sending reason beacon from session with visitId ${sessionChunk.visitId}",
                result.error
            )
            is Result.Success -> return
        }
    }

    /**
     * visitId picks the session to load, and reason is the tag written into the beacon.
     */
    data class Params(val visitId: String, val reason: ReasonTag) : UseCase.Params()
}
