/*
 * Holds the flags that decide how a session is recorded, and provides a builder whose setters each
 * return the builder for chaining. The dice result is settled only inside build: when screen
 * recording is opted in, it rolls out of 100 against the clamped traffic-control percentage, and
 * otherwise keeps the builder's current value.
 */
package com.dynatrace.android.sessionreplay.core.manager.model

import com.dynatrace.android.sessionreplay.core.utils.DiceSimulator

data class SessionStateConfiguration(
    val trimCrashOptIn: Boolean,
    val screenRecordOptIn: Boolean,
    val fullSessionConfigReceived: Boolean,
    val capture: Boolean,
    val crashEnabled: Boolean,
    val trafficControlPercentage: Int,
    val diceResult: DiceSimulator.DiceResult,
) {
    class Builder(private val diceSimulator: DiceSimulator) {
        private var trimCrashOptIn: Boolean = false
        private var screenRecordOptIn: Boolean = false
        private var fullSessionConfigReceived: Boolean = false
        private var capture: Boolean = false
        private var crashEnabled: Boolean = false
        private var trafficControlPercentage: Int = 0
        /**
         * Stays PENDING until build rolls, so a builder that never had screen-record opt-in always
         * produces PENDING.
         */
        private var diceResult: DiceSimulator.DiceResult = DiceSimulator.DiceResult.PENDING

        fun withCrashOptIn(trimCrashOptIn: Boolean) = apply { this.trimCrashOptIn = trimCrashOptIn }
        fun withScreenRecordOptIn(screenRecordOptIn: Boolean) =
            apply { this.screenRecordOptIn = screenRecordOptIn }

        fun withFullSessionConfigReceived(fullSessionConfigReceived: Boolean) =
            apply { this.fullSessionConfigReceived = fullSessionConfigReceived }

        fun withCapture(capture: Boolean) = apply { this.capture = capture }
        fun withCrashEnabled(crashEnabled: Boolean) = apply { this.crashEnabled = crashEnabled }

        // Values outside 0..100 are clamped to the nearest bound
        fun withTrafficControlPercentage(trafficControlPercentage: Int) = apply {
            // For example, 150 becomes 100 and -5 becomes 0, so build always rolls with a
            // percentage in 0..100.
            this.trafficControlPercentage = when (trafficControlPercentage) {
                in 0..100 -> trafficControlPercentage
                in Int.MIN_VALUE..-1 -> 0
                else -> 100
            }
        }

        fun build(): SessionStateConfiguration {
            // Each build with opt-in rolls again and overwrites the stored result, which later
            // builds from the same builder reuse even after opt-in is switched off.
            if (screenRecordOptIn) {
                diceResult = diceSimulator.rollDice(100, trafficControlPercentage)
            }
            return SessionStateConfiguration(
                trimCrashOptIn = trimCrashOptIn,
                screenRecordOptIn = screenRecordOptIn,
                fullSessionConfigReceived = fullSessionConfigReceived,
                capture = capture,
                crashEnabled = crashEnabled,
                trafficControlPercentage = trafficControlPercentage,
                diceResult = diceResult,
            )
        }
    }
}
