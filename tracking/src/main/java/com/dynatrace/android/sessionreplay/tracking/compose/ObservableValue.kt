/*
 * Holds one value and pushes each distinct new value to its subscribed listeners. Assigning
 * `value` compares with `!=`, stores the new value and notifies listeners synchronously on the
 * assigning thread. An equal value is ignored. The listener list is locked for subscribe,
 * unsubscribe and copying, but `_value` itself is not locked.
 */
package com.dynatrace.android.sessionreplay.tracking.compose

import com.dynatrace.android.logging.DTLogger

/**
 * Observable value that notifies its subscribed listeners when the value changes
 */
class ObservableValue<T>(initialValue: T) {
    private var _value: T = initialValue
    private val listeners = mutableListOf<ValueChangeListener<T>>()

    var value: T
        get() = _value
        set(newValue) {
            if (_value != newValue) {
                _value = newValue
                notifyListeners(newValue)
            }
        }

    fun subscribe(listener: ValueChangeListener<T>) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun unsubscribe(listener: ValueChangeListener<T>) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners(
        newValue: T,
    ) {
        // Listeners are called on a copy made under the lock, so a callback can subscribe or
        // unsubscribe without disturbing this loop.
        val currentListeners = synchronized(listeners) {
            listeners.toList()
        }
        currentListeners.forEach { listener ->
            try {
                listener.onValueChanged(newValue)
            } catch (e: Exception) {
                DTLogger.tracking("Problem trying to notify value change to listener: $listener, error $e")
            }
        }
    }
}
