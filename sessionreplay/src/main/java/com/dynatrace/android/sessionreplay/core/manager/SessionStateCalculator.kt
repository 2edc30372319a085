/*
 * Computes a session state from a given configuration through a single calculate call.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.manager.model.SessionStateConfiguration
import com.dynatrace.android.sessionreplay.model.SessionState

interface SessionStateCalculator {
    fun calculate(configuration: SessionStateConfiguration): SessionState
}
