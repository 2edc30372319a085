/*
 * Chooses a SessionState from the opt-in flags, the capture and crash settings and the dice
 * result, checking in order. With no opt-ins the state is RECORDING, and a screen opt-in with a
 * passed dice gives FULL; otherwise the crash settings decide.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.manager.model.SessionStateConfiguration
import com.dynatrace.android.sessionreplay.core.utils.DiceSimulator
import com.dynatrace.android.sessionreplay.model.SessionState

class SessionStateCalculatorImpl : SessionStateCalculator {

    override fun calculate(configuration: SessionStateConfiguration): SessionState =
        when {
            !configuration.screenRecordOptIn && !configuration.trimCrashOptIn -> SessionState.RECORDING
            isFullEnabled(configuration) -> SessionState.FULL
            else -> getState(configuration)
        }

    private fun isFullEnabled(configuration: SessionStateConfiguration) =
        configuration.screenRecordOptIn && configuration.diceResult == DiceSimulator.DiceResult.PASSED

    private fun getState(configuration: SessionStateConfiguration): SessionState {
        return when {
            // Reached only with at least one opt-in and no FULL state. When crash and capture are
            // both off, the session still just records.
            !configuration.crashEnabled && !configuration.capture -> SessionState.RECORDING
            else -> {
                getCrashState(configuration)
            }
        }
    }

    private fun getCrashState(configuration: SessionStateConfiguration) =
        when {
            // For example, a screen opt-in with a failed dice and crash enabled gives CRASH, while
            // a trim-crash-only opt-in gets TRIM_CRASH here.
            configuration.screenRecordOptIn && configuration.crashEnabled -> SessionState.CRASH
            else -> SessionState.TRIM_CRASH
        }
}
