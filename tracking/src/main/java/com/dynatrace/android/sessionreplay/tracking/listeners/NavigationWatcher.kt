/*
 * Listens for the system broadcast sent when system dialogs close and turns its "reason" extra
 * into navigation events: the home key becomes HOME and the recent-apps key becomes RECENTS.
 * Intents with another action, no reason or any other reason are ignored. The receiver is created
 * and registered only once. Each event fetches the navigation tracker anew, so nothing is reported
 * while the factory returns none.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.dynatrace.android.sessionreplay.tracking.trackers.NavigationTracker
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory

internal class NavigationWatcher(private val trackerFactory: TrackerFactory) {
    private val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    private var receiver: NavigationReceiver? = null

    private class NavigationReceiver(val trackerFactory: TrackerFactory) : BroadcastReceiver() {
        private companion object {
            private const val SYSTEM_DIALOG_REASON_KEY = "reason"
            private const val SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"
            private const val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        }

        override fun onReceive(
            context: Context?,
            intent: Intent,
        ) {
            if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                reason?.let { res ->
                    if (res == SYSTEM_DIALOG_REASON_HOME_KEY) {
                        trackerFactory.getNavigationTracker()?.trackNavigationEvent(NavigationTracker.NavigationType.HOME)
                    } else if (res == SYSTEM_DIALOG_REASON_RECENT_APPS) {
                        trackerFactory.getNavigationTracker()?.trackNavigationEvent(NavigationTracker.NavigationType.RECENTS)
                    }
                }
            }
        }
    }

    fun startWatch(context: Context) {
        if (receiver == null) {
            receiver = NavigationReceiver(trackerFactory)
            // From API 33 the overload that takes RECEIVER_NOT_EXPORTED is used; earlier versions
            // offer only the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
    }

    fun stopWatchForTesting(context: Context) {
        // receiver is not reset afterwards, so a later startWatch finds it set and does not
        // register again.
        context.unregisterReceiver(receiver)
    }
}
