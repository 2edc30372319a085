package com.dynatrace.android.logging

/**
 * Use this class to print logs:
 * - `DTLogger.api(“Some api-relate log message”)`
 * - `DTLogger.sync(“Some upload-related log message”)`
 * - `DTLogger.db(“Some db-related log message”)`
 * - `DTLogger.tracking(“Some tracking-related log message”)`
 * - `DTLogger.info(“Some info log message”)`
 * - `DTLogger.warning(“Some warning log message”)`
 * - `DTLogger.error(“Some error log message”)`
 *
 *
 * And enable logs:
 * - `DTLogger.enableLogs(true)` - For all log levels
 * - `DTLogger.enableLogs(false)` - To disable all
 */
object DTLogger {
  private const val TAG = "dtxSessionReplay"
  private var logThread = false
  /**
   * Null means logging is off; every log method uses a safe call, so nothing is formatted or
   * written until enableLogs(true) is called.
   */
  private var androidNativeLogger: AndroidNativeLogger? = null

  fun api(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "🔮 Api -> ${composeMessage(msg)}")
    }
  }

  fun sync(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, ": 🔄 Sync -> ${composeMessage(msg)}")
    }
  }

  fun db(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "🧵 DB -> ${composeMessage(msg)}")
    }
  }

  fun storage(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "📂 Storage -> ${composeMessage(msg)}")
    }
  }

  fun config(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "⚙️ Config -> ${composeMessage(msg)}")
    }
  }

  fun trackingOp(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "TrackOp -> ${composeMessage(msg)}")
    }
  }

  fun tracking(msg: String) {
    androidNativeLogger?.apply {
      debug(TAG, "\uD83D\uDE9C Track -> ${composeMessage(msg)}")
    }
  }

  fun info(msg: String) {
    androidNativeLogger?.apply {
      // Inside apply this resolves to the logger's two-argument info, not this object's
      // one-argument info.
      info(TAG, "ℹ️ Info -> ${composeMessage(msg)}")
    }
  }

  fun warning(msg: String) {
    androidNativeLogger?.apply {
      warning(TAG, "⚠️ Warning -> ${composeMessage(msg)}")
    }
  }

  fun error(msg: String) {
    androidNativeLogger?.apply {
      error(TAG, "❌ Error -> ${composeMessage(msg)}")
    }
  }

  fun enableLogs(enable: Boolean) {
    // Each enable call replaces the logger with a new instance, and disabling drops it entirely.
    androidNativeLogger = if (enable) AndroidNativeLogger() else null
  }

  fun logThreads(enabled: Boolean) {
    logThread = enabled
  }

  private fun composeMessage(msg: String): String {
    return "${threadPrefix()}$msg"
  }

  /**
   * With logThreads(true) on the main thread, "x" becomes "Thread [main]: x".
   */
  private fun threadPrefix(): String {
    return if (logThread) {
      "Thread [${Thread.currentThread().name}]: "
    } else {
      ""
    }
  }
}
