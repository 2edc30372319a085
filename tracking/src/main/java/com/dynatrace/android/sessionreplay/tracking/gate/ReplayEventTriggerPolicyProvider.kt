package com.dynatrace.android.sessionreplay.tracking.gate

/**
 * Decides, per (trigger, flavor) pair, what to do with an event that could trigger a screenshot.
 *
 * Replacing the implementation does not touch the gate, the callback, or any instrumented tracker.
 */
internal interface ReplayEventTriggerPolicyProvider {
    /**
     * The decision for [trigger] under the given [flavor].
     */
    fun decision(
        trigger: ReplayEventTrigger,
        flavor: ReplayEventTriggerFlavor,
    ): ReplayEventTriggerDecision
}
