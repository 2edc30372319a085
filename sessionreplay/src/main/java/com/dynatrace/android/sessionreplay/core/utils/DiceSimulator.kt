package com.dynatrace.android.sessionreplay.core.utils

interface DiceSimulator {

    /**
     * Rolls the dice and returns a result
     * @param poolSize - size of the pool for positive result
     * @param positives - number of positive results
     * @return [DiceResult]
     */
    fun rollDice(poolSize: Int, positives: Int): DiceResult

    /**
     * DiceSimulatorImpl never returns PENDING.
     */
    enum class DiceResult {
        PENDING, PASSED, FAILED
    }
}
