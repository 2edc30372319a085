/*
 * Sealed error type with one case, a failed beacon serialization, printed by name.
 */
package com.dynatrace.android.sessionreplay.model

internal sealed class BeaconSerializationError {

    object BeaconSerialization : BeaconSerializationError() {
        override fun toString(): String {
            return "BeaconSerializationError.BeaconSerialization"
        }
    }
}
