package com.dynatrace.android.sessionreplay.model

import java.io.Serializable

/**
 * A checkpoint that stores additional data for touch events.
 *
 * @property elapsedTime the time elapsed since the sessions start
 * @property x x coordinate in pixels
 * @property y y coordinate in pixels
 * @property id the checkpoints event id
 */
internal data class Checkpoint(
    val elapsedTime: Long,
    val x: Int,
    val y: Int,
    val id: Long? = null
) : Serializable
