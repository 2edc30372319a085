/*
 * Closed set of serialization failures: JSON encoding failed, or the event is disabled; both are
 * stateless singletons.
 */
package com.dynatrace.android.sessionreplay.model

sealed class SerializationError {

    object JsonSerializationError : SerializationError() {
        override fun toString(): String {
            return "SerializationError.JsonSerializationError"
        }
    }

    object DisabledEvent : SerializationError() {
        override fun toString(): String {
            return "SerializationError.DisabledEvent"
        }
    }
}
