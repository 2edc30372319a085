/*
 * Builds the SR parameter string from the session configuration: a leading 1 or 0, an optional c
 * for the trim-crash opt-in, then flag characters once the full session config has arrived.
 * NEW_SESSION uses a shorter form, and every other notification type takes the status-change path,
 * which also reports crash, traffic control and a failed dice.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.manager.model.SessionStateConfiguration
import com.dynatrace.android.sessionreplay.core.utils.DiceSimulator

class SrParamCalculatorImpl : SrParamCalculator {
    override fun calculate(
        notificationType: SrParamCalculator.NotificationType,
        sessionStateConfig: SessionStateConfiguration
    ): String =
        when (notificationType) {
            SrParamCalculator.NotificationType.NEW_SESSION -> {
                calculateForNewSession(sessionStateConfig)
            }
            else -> {
                calculateForSessionStatusChange(sessionStateConfig)
            }
        }

    private fun calculateForNewSession(sessionStateConfig: SessionStateConfiguration): String {
        val sr = StringBuilder()

        // Example: with capture off, the full config received, a screen opt-in and a trim-crash
        // opt-in, the result is "1r3".
        val replayEnabled = sessionStateConfig.capture || sessionStateConfig.fullSessionConfigReceived
        sr.append(if (replayEnabled) "1" else "0")

        calculateUserOptedInForCrashes(sessionStateConfig, sr)

        if (sessionStateConfig.fullSessionConfigReceived) {
            if (sessionStateConfig.screenRecordOptIn) {
                sr.append("r")
            }
            sr.append("3")
        }
        return sr.toString()
    }

    private fun calculateForSessionStatusChange(sessionStateConfig: SessionStateConfiguration): String {
        val sr = StringBuilder()

        when {
            // The digit is 0 only when capture is off, the traffic control percentage is zero or
            // below and crash is off; any one of these being on makes it 1.
            !sessionStateConfig.capture && sessionStateConfig.trafficControlPercentage <= 0 && !sessionStateConfig.crashEnabled -> sr.append(
                0
            )
            else -> sr.append(1)
        }

        calculateUserOptedInForCrashes(sessionStateConfig, sr)

        if (sessionStateConfig.fullSessionConfigReceived) {
            calculateForFullSessionConfig(sessionStateConfig, sr)
        }

        return sr.toString()
    }

    private fun calculateUserOptedInForCrashes(
        sessionStateConfig: SessionStateConfiguration,
        sr: StringBuilder
    ) {
        // The c is left out when a received full config with a screen opt-in already adds r.
        if (sessionStateConfig.trimCrashOptIn &&
            (!sessionStateConfig.fullSessionConfigReceived || !sessionStateConfig.screenRecordOptIn)
        ) {
            sr.append("c")
        }
    }

    private fun calculateForFullSessionConfig(
        sessionStateConfig: SessionStateConfiguration,
        sr: StringBuilder
    ) {
        if (sessionStateConfig.screenRecordOptIn) {
            sr.append("r")
        }

        if (sessionStateConfig.crashEnabled) {
            sr.append("k")
        }

        if (sessionStateConfig.trafficControlPercentage > 0) {
            sr.append("f")
        }
        // Example: full config, screen opt-in, crash on, 50 percent traffic and a failed dice give
        // "1rkf2".
        if (sessionStateConfig.diceResult == DiceSimulator.DiceResult.FAILED) {
            sr.append(2)
        }
    }
}
