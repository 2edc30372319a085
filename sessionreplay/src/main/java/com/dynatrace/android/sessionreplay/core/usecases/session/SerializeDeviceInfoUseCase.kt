/*
 * Builds the nested device-info map for a session: the agent's full version string, plus a
 * resolution block taken from the session's device width and height, with scale always fixed at 1.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Session

internal class SerializeDeviceInfoUseCase : UseCase<SerializeDeviceInfoUseCase.Params, Map<String, Any?>> {

    override fun start(params: Params): Map<String, Any?> {
        return getDeviceInfo(params.session)
    }

    /**
     * For example, width 1080 and height 2400 give agentVersion with the version string, and
     * device holding resolution with width 1080, height 2400, scale 1.
     */
    private fun getDeviceInfo(session: Session): Map<String, Any> {
        val deviceInfo = mapOf(
            "resolution" to mapOf(
                "width" to session.deviceWidth,
                "height" to session.deviceHeight,
                "scale" to 1
            )
        )
        return mapOf(
            "agentVersion" to Version.getFullVersion(),
            "device" to deviceInfo
        )
    }

    class Params(val session: Session) : UseCase.Params()
}
