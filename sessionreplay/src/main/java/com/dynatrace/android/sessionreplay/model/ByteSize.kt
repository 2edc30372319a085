/*
 * Names a Long used as a count of bytes, with no wrapping or range check.
 */
package com.dynatrace.android.sessionreplay.model

typealias ByteSize = Long
