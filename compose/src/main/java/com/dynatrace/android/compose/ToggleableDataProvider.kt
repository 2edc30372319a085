package com.dynatrace.android.compose

/**
 * Implemented by the toggle callbacks, so that the rewritten code never wraps one twice.
 */
interface ToggleableDataProvider
