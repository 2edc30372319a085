package com.dynatrace.android.sessionreplay.core

/**
 * Holds the visit being recorded; null while no session is recorded.
 */
internal class TrackingState {
    @Volatile
    var currentVisitId: String? = null
}
