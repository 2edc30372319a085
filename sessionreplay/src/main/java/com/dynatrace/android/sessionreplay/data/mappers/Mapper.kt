/*
 * Generic one-way conversion from a source type S to a target type T.
 */
package com.dynatrace.android.sessionreplay.data.mappers

interface Mapper<S, T> {
    fun map(source: S): T
}
