/*
 * Compile-time flags; HIT_TEST_OCCLUSION_ENABLED picks the handler OcclusionHandler.create builds.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

object TestingConfig {
    const val OCCLUSION_ENABLED      = true
    const val HIT_TEST_OCCLUSION_ENABLED = false
}
