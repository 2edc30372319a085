/*
 * Default policy: PLAIN always allows, while FLUTTER and REACT_NATIVE deny the triggers listed in
 * their maps and allow the rest. Neither map holds EVENT_FORWARD, so with this provider the gate
 * never forwards.
 */
package com.dynatrace.android.sessionreplay.tracking.gate

internal class ReplayEventTriggerPolicyProviderImpl : ReplayEventTriggerPolicyProvider {
    // Flutter and React Native deny these native triggers; any trigger not listed is allowed.
    private val flutterDefaults: Map<ReplayEventTrigger, ReplayEventTriggerDecision> =
        mapOf(
            ReplayEventTrigger.APP_FOREGROUND to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.APP_BACKGROUND to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.VIEW_DISPLAY to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.TABLE_RELOAD to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.DISPLAY_DIALOG to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.SCROLL to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.DISPLAY_FRAGMENT to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.NAVIGATION to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.NAVIGATION_DRAWER to ReplayEventTriggerDecision.DENY,
        )

    /**
     * Currently lists the same entries as flutterDefaults, but it is a separate map, so editing
     * one flavor's list leaves the other unchanged.
     */
    private val reactNativeDefaults: Map<ReplayEventTrigger, ReplayEventTriggerDecision> =
        mapOf(
            ReplayEventTrigger.APP_FOREGROUND to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.APP_BACKGROUND to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.VIEW_DISPLAY to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.TABLE_RELOAD to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.DISPLAY_DIALOG to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.SCROLL to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.DISPLAY_FRAGMENT to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.NAVIGATION to ReplayEventTriggerDecision.DENY,
            ReplayEventTrigger.NAVIGATION_DRAWER to ReplayEventTriggerDecision.DENY,
        )

    override fun decision(
        trigger: ReplayEventTrigger,
        flavor: ReplayEventTriggerFlavor,
    ): ReplayEventTriggerDecision {
        // The else branch covers PLAIN, so every trigger under PLAIN is allowed and no map is
        // consulted.
        return when (flavor) {
            // The lookup falls back to ALLOW for unlisted triggers: (SCROLL, FLUTTER) gives DENY,
            // while (KEYBOARD_SHOW, FLUTTER) and (INPUT_FIELD_EDITING, FLUTTER) give ALLOW.
            ReplayEventTriggerFlavor.FLUTTER -> flutterDefaults[trigger] ?: ReplayEventTriggerDecision.ALLOW
            // Same fallback as for Flutter: (WEB_VIEW_LOAD, REACT_NATIVE) is unlisted and gives
            // ALLOW.
            ReplayEventTriggerFlavor.REACT_NATIVE -> reactNativeDefaults[trigger] ?: ReplayEventTriggerDecision.ALLOW
            else -> ReplayEventTriggerDecision.ALLOW
        }
    }
}
