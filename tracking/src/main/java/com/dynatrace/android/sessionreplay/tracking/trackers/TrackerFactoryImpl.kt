/*
 * Builds the trackers used for session replay and hands each the observer, UI state, screenshot
 * handler and masking validator given to the constructor. Eight trackers are created on first
 * request and cached in nullable fields, so later calls return that same object. All the others
 * are built fresh on every call. One NavigationCoordinator is shared by the fragment tracker, the
 * display-view tracker and the EventCoordinator, and the EventCoordinator also receives this
 * factory and the Compose tracker factory.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.trackers.compose.ComposeTrackerFactory
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

/**
 * The Compose tracker factory is not kept as a property: it is used only once, when the
 * EventCoordinator is built during construction.
 */
internal class TrackerFactoryImpl(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    composeTrackerFactory: ComposeTrackerFactory,
) : TrackerFactory {

  // List of trackers that need to be single instance
  private var _fragmentTracker: FragmentTracker? = null
  /**
   * Each cached field stays null until its getter first runs, and nothing here sets it back to
   * null, so a cached tracker lives as long as this factory.
   */
  private var _inputTracker: InputTracker? = null
  private var _displayViewTracker: DisplayViewTracker? = null
  private var _lifecycleTracker: LifecycleTracker? = null
  private var _windowActionTracker: WindowActionTracker? = null
  private var _dialogTracker: DialogTracker? = null
  private var _dialogGestureTracker: DialogGestureTracker? = null
  private var _popupGestureTracker: PopupGestureTracker? = null

  /**
   * This is the only NavigationCoordinator the factory makes, and getNavigationCoordinator returns
   * the same object, so every holder sees the same navigation state.
   */
  private val navigationCoordinator: NavigationCoordinator = NavigationCoordinator()
  /**
   * Kotlin runs property initializers from top to bottom, so navigationCoordinator must stay
   * declared above this line or a null would be passed in. The `this` passed here is the factory
   * before construction has finished, when every cached tracker field is still null.
   */
  private val eventCoordinator: EventCoordinator =
      EventCoordinator(navigationCoordinator, this, composeTrackerFactory)

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////// Single instance trackers ///////////////////////////
  // /////////////////////////////////////////////////////////////////////////////

  /** Tracker for fragments* */
  override fun getFragmentTracker(): FragmentTracker {
    // This tracker and DisplayViewTracker share navigationCoordinator.
    return _fragmentTracker
        ?: FragmentTracker(
            screenObserver = trackingObserver,
            screenshotHandler = screenshotHandler,
            maskingValidator = maskingValidator,
            navigationCoordinator = navigationCoordinator,
        )
            .also { _fragmentTracker = it }
  }

  /** Tracker for window actions * */
  override fun getWindowActionTracker(): WindowActionTracker {
    // The elvis operator builds the tracker only while the field is null, and also stores it, so
    // the first call creates the instance and later calls reuse it.
    return _windowActionTracker
        ?: WindowActionTracker(trackingObserver = trackingObserver)
            .also { _windowActionTracker = it }
  }

  /** Tracker on reason for display views change * */
  override fun getDisplayViewTracker(): DisplayViewTracker {
    // This tracker gets uiState in addition to the shared navigationCoordinator, which the
    // fragment tracker does not.
    return _displayViewTracker
        ?: DisplayViewTracker(
            screenObserver = trackingObserver,
            screenshotHandler = screenshotHandler,
            maskingValidator = maskingValidator,
            uiState = uiState,
            navigationCoordinator = navigationCoordinator,
        )
            .also { _displayViewTracker = it }
  }

  /** Tracker for resolution changes * */
  override fun getResolutionTracker(): ResolutionTracker {
    // This tracker is not cached, so each call returns a new instance. A caller that needs one
    // tracker across events must keep the returned object.
    return ResolutionTracker(
        trackingObserver,
        screenshotHandler,
        maskingValidator,
    )
  }

  /** Tracker for webview load * */
  override fun getWebviewTracker(): WebviewTracker {
    return WebviewTracker(trackingObserver, screenshotHandler, maskingValidator)
  }

  /** Tracker for reload tables * */
  override fun getTableReloadTracker(): TableReloadTracker {
    return TableReloadTracker(
        trackingObserver,
        screenshotHandler = screenshotHandler,
        maskingValidator = maskingValidator,
    )
  }

  /** Tracker for input events * */
  override fun getInputTracker(): InputTracker {
    // Cached, so repeated calls return the same input tracker.
    return _inputTracker
        ?: InputTracker(trackingObserver, screenshotHandler, maskingValidator).also {
          _inputTracker = it
        }
  }

  /** Tracker for UI lifecycle * */
  override fun getLifecycleTracker(): LifecycleTracker {
    // Cached, and built with only the observer and UI state, without screenshot or masking
    // support.
    return _lifecycleTracker
        ?: LifecycleTracker(trackingObserver = trackingObserver, uiState = uiState).also {
          _lifecycleTracker = it
        }
  }

  /** Tracker for navigation * */
  override fun getNavigationTracker(): NavigationTracker {
    // A new NavigationTracker is built on every call, unlike the cached trackers.
    return NavigationTracker(trackingObserver, uiState)
  }

  /** Tracker for scroll events * */
  override fun getScrollTracker(): ScrollTracker {
    // A new ScrollTracker is built on every call.
    return ScrollTracker(
        trackingObserver,
        screenshotHandler = screenshotHandler,
        maskingValidator = maskingValidator,
    )
  }

  /** Tracker for keyboard * */
  override fun getKeyboardTracker(): KeyboardTracker {
    // A new KeyboardTracker is built on every call.
    return KeyboardTracker(trackingObserver, screenshotHandler, maskingValidator)
  }

  /** Tracker for Compound Button * */
  override fun getCompoundButtonTracker() =
      CompoundButtonTracker(trackingObserver, screenshotHandler, maskingValidator)

  /** Tracker for navigation drawer * */
  override fun getNavigationDrawerTracker(): NavigationDrawerTracker {
    // A new NavigationDrawerTracker is built on every call.
    return NavigationDrawerTracker(
        trackingObserver,
        screenshotHandler,
        maskingValidator,
    )
  }

  /** Tracker for custom events * */
  override fun getCustomTracker() = CustomEventTracker(trackingObserver, uiState, screenshotHandler)

  /** Tracker for start session event * */
  override fun getStartSessionTracker(): StartSessionEventTracker {
    // A new tracker is built on every call. Like the custom and cross-platform trackers, it takes
    // UI state and screenshots but no masking validator.
    return StartSessionEventTracker(trackingObserver, uiState, screenshotHandler)
  }

  /** Tracker for dialogs */
  override fun getDialogTracker(): DialogTracker {
    // Cached like the trackers above.
    return _dialogTracker
        ?: DialogTracker(
                trackingObserver,
                screenshotHandler,
                maskingValidator,
                uiState,
            )
            .also { _dialogTracker = it }
  }

  /**
   * Cached, and built with only the observer.
   */
  override fun getDialogGestureTracker(): DialogGestureTracker {
    return _dialogGestureTracker
        ?: DialogGestureTracker(trackingObserver).also { _dialogGestureTracker = it }
  }

  /**
   * Cached in the same way as the dialog gesture tracker, with only the observer.
   */
  override fun getPopupGestureTracker(): PopupGestureTracker {
    return _popupGestureTracker
        ?: PopupGestureTracker(trackingObserver).also { _popupGestureTracker = it }
  }

  /** Tracker for cross platform events */
  override fun getCrossPlatformTracker(): CrossPlatformTracker {
    // Not cached, so each call returns a new instance.
    return CrossPlatformTracker(trackingObserver, uiState, screenshotHandler)
  }

  /**
   * Returns the same coordinator that the fragment and display-view trackers were given.
   */
  override fun getNavigationCoordinator(): NavigationCoordinator = navigationCoordinator

  /**
   * Returns the single coordinator built when this factory was constructed.
   */
  override fun getEventCoordinator(): EventCoordinator = eventCoordinator
}
