/*
 * Decides a pass or fail by a uniform random draw and never returns PENDING.
 */
package com.dynatrace.android.sessionreplay.core.utils

class DiceSimulatorImpl : DiceSimulator {
    override fun rollDice(poolSize: Int, positives: Int): DiceSimulator.DiceResult {
        // For example, poolSize 10 and positives 3 pass with chance 3 in 10; poolSize below 1
        // gives an empty range, on which random() throws.
        val result = (1..poolSize).random()
        return if (result <= positives) DiceSimulator.DiceResult.PASSED else DiceSimulator.DiceResult.FAILED
    }
}
