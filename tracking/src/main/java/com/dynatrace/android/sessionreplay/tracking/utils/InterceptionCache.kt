/*
 * A map that holds neither keys nor values strongly: WeakHashMap holds the keys and WeakReference
 * holds the values, so an entry can vanish once its key is collected.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.Pair

internal class InterceptionCache<K, V>  {

    private val cache = WeakHashMap<K, WeakReference<V>>()

    /**
     * Null means the key is absent or its value has been collected.
     */
    operator fun get(key: K): V? {
        val value = cache[key]
        return value?.get()
    }

    operator fun set(key: K, value: V) {
        cache[key] = WeakReference(value)
    }

    /**
     * Collected values show up as null entries.
     */
    fun getValues(): List<V?> {
        return cache.values.map { it.get() }
    }

    fun getKeys(): Set<K> {
        return cache.keys
    }

    fun containsKey(key: K) : Boolean {
        return cache.containsKey(key)
    }

    fun clear() = cache.clear()

    /**
     * Copies the entries into a list before calling action, and collected values arrive as null.
     */
    fun forEach(action: (pair: Pair<K, V?>) -> Unit) {
        cache.entries
            .map { (key, weakValue) -> key to weakValue.get() }
            .forEach(action)
    }
}
