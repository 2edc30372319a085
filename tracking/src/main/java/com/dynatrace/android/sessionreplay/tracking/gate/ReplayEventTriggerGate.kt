/*
 * Decides for each trigger event whether to take a screenshot, deny it, or forward it to a single
 * registered callback. evaluate asks policyProvider for a decision at the flavor returned by
 * flavorProvider and returns true only for ALLOW. For EVENT_FORWARD it takes a timestamp and hands
 * dispatch a Runnable that invokes the callback. The callback is held weakly in callbackRef, so it
 * must be registered and still strongly reachable when forwarding happens; otherwise the event is
 * only logged. The three provider properties are mutable and read on every call, so replacing one
 * changes later decisions immediately.
 */
package com.dynatrace.android.sessionreplay.tracking.gate

import android.os.Handler
import android.os.Looper
import com.dynatrace.android.logging.DTLogger
import java.lang.ref.WeakReference

/**
 * Gate that decides whether a named event should produce a session replay screenshot.
 *
 * @see ReplayEventTriggerDecision
 */
internal object ReplayEventTriggerGate {
    // ── Flavor provider ──────────────────────────────────────────────────────
    // Replaceable providers; by default the flavor is plain, forwarded events are posted
    // to the main thread and the default policy is used.

    internal var flavorProvider: () -> ReplayEventTriggerFlavor = {
        ReplayEventTriggerFlavor.PLAIN
    }

    /**
     * A new main-looper Handler is made for each post, so the callback runs later on the main
     * thread rather than on the evaluating thread.
     */
    internal var dispatch: (Runnable) -> Unit = { runnable -> Handler(Looper.getMainLooper()).post(runnable) }
    internal var policyProvider: ReplayEventTriggerPolicyProvider = ReplayEventTriggerPolicyProviderImpl()

    internal fun isReactNative(): Boolean = flavorProvider() == ReplayEventTriggerFlavor.REACT_NATIVE

    /**
     * Register the callback invoked on [ReplayEventTriggerDecision.EVENT_FORWARD].
     *
     * The callback is stored as a [WeakReference] so that a registered SDK implementation
     * that is subsequently garbage-collected cannot leak through the gate. Only one callback
     * is supported at a time — a second [registerCallback] call replaces the first and logs
     * a warning.
     *
     * @param callback Receives the trigger [String] key and Unix timestamp in milliseconds.
     */
    fun registerCallback(callback: (String, Long) -> Unit) {
        // The comparison is by identity, so registering the same lambda instance again replaces it
        // without a warning.
        val existing = callbackRef?.get()
        if (existing != null && existing !== callback) {
            DTLogger.warning(
                "Replacing existing screenshot trigger callback — only one callback is supported per process.",
            )
        }
        // Only a weak reference is kept, so the caller must hold the lambda strongly; otherwise it
        // can be collected and forwarding silently stops.
        callbackRef = WeakReference(callback)
    }

    /**
     * Unregister a previously registered callback.
     *
     * Only removes the weak reference if it currently points at exactly [callback]; a mismatch
     * is silently ignored to avoid removing a different implementation registered after this one.
     */
    fun unregisterCallback(callback: (String, Long) -> Unit) {
        // Once the referent has been collected, get() returns null, so this leaves the empty
        // reference in place, and forwardEvent treats that the same as having no callback.
        if (callbackRef?.get() === callback) {
            callbackRef = null
        }
    }

    @Volatile private var callbackRef: WeakReference<(String, Long) -> Unit>? = null

    /**
     * Evaluate a trigger and return whether the caller should take a screenshot.
     *
     * Delegates the per-(trigger, flavor) decision to the injected
     * [ReplayEventTriggerPolicyProvider], then acts on the decision.
     *
     * @return `true` if the caller should take a screenshot; `false` otherwise.
     */
    fun evaluate(trigger: ReplayEventTrigger): Boolean {
        return when (trigger.decide()) {
            ReplayEventTriggerDecision.ALLOW -> true
            ReplayEventTriggerDecision.EVENT_FORWARD -> {
                // Forwarding takes the place of the screenshot, so the caller gets false.
                trigger.forwardEvent()
                false
            }
            ReplayEventTriggerDecision.DENY -> false
        }
    }

    /**
     * Return the raw [ReplayEventTriggerDecision] for a trigger at the current flavor.
     *
     * Delegates to the injected [ReplayEventTriggerPolicyProvider]. Use [evaluate] when
     * the trigger should cause an action (screenshot, forwarding); use this when you need
     * to inspect the decision without side-effects.
     */
    internal fun ReplayEventTrigger.decide(): ReplayEventTriggerDecision = policyProvider.decision(this, flavorProvider())

    // ── Event forwarding ─────────────────────────────────────────────────────

    /**
     * Forwards the trigger key and the current timestamp to the callback registered via
     * [registerCallback], using [dispatch]. Without a registered callback the event is only logged.
     */
    private fun ReplayEventTrigger.forwardEvent() {
        // The timestamp is taken before dispatch, so it marks when the event was evaluated, not
        // when the main thread delivers it.
        val timestamp = System.currentTimeMillis()
        val callback = callbackRef?.get()
        if (callback == null) {
            DTLogger.tracking(
                "[ReplayEventTriggerGate] EVENT_FORWARD – $key (no callback registered)",
            )
            return
        }
        dispatch(
            Runnable {
                callback.invoke(key, timestamp)
            },
        )
    }
}
