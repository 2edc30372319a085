package com.dynatrace.android.sessionreplay.core.utils

/**
 * The library is trying to Initialize dependencies in the main thread.
 */
internal class InitializationInMainThreadException :
    RuntimeException("Dependencies initialized in main thread.")
