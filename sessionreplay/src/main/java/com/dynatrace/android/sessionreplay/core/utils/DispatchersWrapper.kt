/*
 * Carries a main and an IO coroutine dispatcher as one value.
 */
package com.dynatrace.android.sessionreplay.core.utils

import kotlinx.coroutines.CoroutineDispatcher

internal data class DispatchersWrapper(
    val mainDispatcher: CoroutineDispatcher,
    val ioDispatcher: CoroutineDispatcher
)
