/*
 * Supplies a do-nothing tracker for every Compose tracking type. Callers can invoke tracking
 * methods without null checks, and nothing is recorded. Each getter builds a new anonymous object
 * on every call, and none of these objects keeps state or reaches an observer or screenshot
 * handler.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import android.view.View
import android.view.Window
import androidx.compose.ui.layout.LayoutCoordinates
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView

internal class EmptyComposeTrackerFactoryImpl: ComposeTrackerFactory {
    /**
     * All three input callbacks ignore their text, coordinates, view and window arguments, so call
     * order does not matter here.
     */
    override fun getInputTracker(): InputTracker {
        return object : InputTracker {
            override fun startInput(text: String, coordinates: LayoutCoordinates?) {}
            override fun addKeystroke(text: String, coordinates: LayoutCoordinates, view: View, window: Window) {}
            override fun endInput(text: String, coordinates: LayoutCoordinates?, view: View, window: Window) {}
        }
    }

    override fun getScrollTracker(): ScrollTracker {
        return object : ScrollTracker {
            override fun trackScroll(uiComposeView: UIComposeView) {}
        }
    }

    override fun getCompoundButtonTracker(): CompoundButtonTracker {
        return object : CompoundButtonTracker {
            override fun trackCompoundButtonChange(value: Boolean, uiComposeView: UIComposeView) {}
        }
    }

    override fun getTableReloadTracker(): TableReloadTracker {
        return object : TableReloadTracker {
            override fun trackTableReload(uiComposeView: UIComposeView) {}
        }
    }

    /**
     * Opening and closing are both ignored, so no drawer state is tracked.
     */
    override fun getNavigationDrawerTracker(): NavigationDrawerTracker {
        return object : NavigationDrawerTracker {
            override fun trackNavigationDrawerOpened(uiComposeView: UIComposeView) {}
            override fun trackNavigationDrawerClosed(uiComposeView: UIComposeView) {}
        }
    }
}
