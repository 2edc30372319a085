/*
 * Builds a device-info map from a session's recording data. The map holds the agent version and a
 * device entry. That entry's resolution holds the session's device width and height, with scale
 * fixed at 1. start only passes the session from its params to the builder.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Session

/**
 * Generates devices information based on session recording data
 */
internal class SerializeDeviceInfoUseCase :
    UseCase<SerializeDeviceInfoUseCase.Params, Map<String, Any>> {
    override fun start(params: Params): Map<String, Any> {
        return getDeviceInfo(params.session)
    }

    private fun getDeviceInfo(session: Session): Map<String, Any> {
        val deviceInfo =
            mapOf(
                // NOTE: scale is always reported as a hard coded 1
                ("resolution") to
                    mapOf(
                        ("width") to session.deviceWidth,
                        ("height") to session.deviceHeight,
                        ("scale") to 1
                    )
            )

        // The result nests as {agentVersion, device: {resolution: {width, height, scale}}}; for
        // example, a 1080 by 1920 device gives resolution {width: 1080, height: 1920, scale: 1}.
        return mapOf(
            ("agentVersion") to Version.getFullVersion(),
            ("device") to deviceInfo
        )
    }

    class Params(val session: Session) : UseCase.Params()
}
