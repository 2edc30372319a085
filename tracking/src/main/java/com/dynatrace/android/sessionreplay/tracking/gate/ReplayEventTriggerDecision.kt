/*
 * Possible outcomes of a policy decision: the gate turns ALLOW into true, EVENT_FORWARD into a
 * forwarded callback, and DENY into nothing.
 */
package com.dynatrace.android.sessionreplay.tracking.gate

/**
 * The outcome of evaluating a screenshot trigger event.
 *
 * @param ALLOW         Take the screenshot.
 * @param DENY          Discard — no screenshot, no forwarding.
 * @param EVENT_FORWARD Do not screenshot; forward the event to the registered callback instead.
 */
internal enum class ReplayEventTriggerDecision {
    ALLOW,
    DENY,
    EVENT_FORWARD,
}
