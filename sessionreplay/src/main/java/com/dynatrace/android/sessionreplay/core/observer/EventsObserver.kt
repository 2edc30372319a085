/*
 * Each callback builds one model event from its time and metadata, then passes it to one of three
 * track overloads. The bare overload only enqueues. The other two first attach UI metadata from
 * the view and store the screenshot. The Boolean overload never sets a mask color, while the
 * MaskedState overload takes one from a Masked state. The screenshot is stored on the calling
 * thread before the visit id is read, so it is saved even when no visit is recorded and the event
 * is then dropped.
 */
package com.dynatrace.android.sessionreplay.core.observer

import android.graphics.Bitmap
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.executor.trackEventTask
import com.dynatrace.android.sessionreplay.core.manager.ContextExecutor
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.SaveScreenshotUseCase
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfoHelper
import com.dynatrace.android.sessionreplay.model.AlertViewAction
import com.dynatrace.android.sessionreplay.model.AlertViewEvent
import com.dynatrace.android.sessionreplay.model.Checkpoint
import com.dynatrace.android.sessionreplay.model.CompoundButtonAction
import com.dynatrace.android.sessionreplay.model.CompoundButtonEvent
import com.dynatrace.android.sessionreplay.model.CustomEvent
import com.dynatrace.android.sessionreplay.model.DisplayViewEvent
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.FragmentEvent
import com.dynatrace.android.sessionreplay.model.GenericEvent
import com.dynatrace.android.sessionreplay.model.GestureEvent
import com.dynatrace.android.sessionreplay.model.InputEndEvent
import com.dynatrace.android.sessionreplay.model.InputKeystrokeEvent
import com.dynatrace.android.sessionreplay.model.InputStartEvent
import com.dynatrace.android.sessionreplay.model.KeyboardHiddenEvent
import com.dynatrace.android.sessionreplay.model.KeyboardPosition
import com.dynatrace.android.sessionreplay.model.KeyboardShownEvent
import com.dynatrace.android.sessionreplay.model.LifecycleAction
import com.dynatrace.android.sessionreplay.model.LifecycleEvent
import com.dynatrace.android.sessionreplay.model.NavigationDrawerAction
import com.dynatrace.android.sessionreplay.model.NavigationDrawerEvent
import com.dynatrace.android.sessionreplay.model.NavigationEvent
import com.dynatrace.android.sessionreplay.model.NavigationType
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ResolutionEvent
import com.dynatrace.android.sessionreplay.model.ScrollEvent
import com.dynatrace.android.sessionreplay.model.StartSessionEvent
import com.dynatrace.android.sessionreplay.model.TableReloadEvent
import com.dynatrace.android.sessionreplay.model.TouchEvent
import com.dynatrace.android.sessionreplay.model.UIMetadata
import com.dynatrace.android.sessionreplay.model.WebViewLoadEvent
import com.dynatrace.android.sessionreplay.tracking.model.CompoundButtonMetadata
import com.dynatrace.android.sessionreplay.tracking.model.CustomMetadata
import com.dynatrace.android.sessionreplay.tracking.model.FragmentMetadata
import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.model.InputEndMetadata
import com.dynatrace.android.sessionreplay.tracking.model.InputStartMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeyboardMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeystrokeMetadata
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.ResolutionMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ScrollMetadata
import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.model.WebViewMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import java.util.Date

/**
 * Turns what the tracking layer reports into replay events: the screenshot is encoded and kept in temporary
 * storage under its hash, and the event is handed on as a tracking task for the visit being recorded. Without a
 * recorded visit the report is dropped.
 */
internal class EventsObserver(
    private val contextExecutor: ContextExecutor,
    private val trackingState: TrackingState,
    private val taskManager: TaskManager,
    private val screenshotInfoHelper: ScreenshotInfoHelper,
    private val saveScreenshotUseCase: SaveScreenshotUseCase
) : TrackingObserver {

    /**
     * Input start never carries a screenshot: track receives a null bitmap, so only UI metadata is
     * attached, and the Boolean flag means no mask color.
     */
    override fun onInputStart(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, inputStartMetadata: InputStartMetadata) =
        track(
            InputStartEvent(
                field = inputStartMetadata.field,
                value = inputStartMetadata.value,
                name = inputStartMetadata.name,
                modificationId = inputStartMetadata.inputModificationId,
                startTime = time
            ),
            viewMetadata, isMasked, null
        )

    /**
     * Keystrokes use the MaskedState overload, so a masked field also records its mask color; the
     * event keeps only the keystroke value and modification id besides the time.
     */
    override fun onKeystroke(time: Date, viewMetadata: ViewMetadata, maskedState: MaskedState, keystrokeMetadata: KeystrokeMetadata, bitmap: Bitmap?) =
        track(
            InputKeystrokeEvent(keystrokeMetadata.keystrokeValue, keystrokeMetadata.inputModificationId, startTime = time),
            viewMetadata, maskedState, bitmap
        )

    /**
     * Carries the same field, value, name and modification id as input start, plus the duration,
     * and unlike input start it can carry a screenshot.
     */
    override fun onInputEnd(time: Date, viewMetadata: ViewMetadata, maskedState: MaskedState, inputEndMetadata: InputEndMetadata, bitmap: Bitmap?) =
        track(
            InputEndEvent(
                field = inputEndMetadata.field,
                value = inputEndMetadata.value,
                duration = inputEndMetadata.duration,
                name = inputEndMetadata.name,
                modificationId = inputEndMetadata.inputModificationId,
                startTime = time
            ),
            viewMetadata, maskedState, bitmap
        )

    /**
     * Lifecycle events use the bare overload: no UI metadata and no screenshot are attached, the
     * event is only enqueued.
     */
    override fun onForeground(time: Date) = track(LifecycleEvent(LifecycleAction.TO_FOREGROUND, startTime = time))

    override fun onBackground(time: Date) = track(LifecycleEvent(LifecycleAction.TO_BACKGROUND, startTime = time))

    /**
     * Keeps both the Date start time and the separate systemTimestamp long from the caller; no
     * view metadata or screenshot is attached.
     */
    override fun onTouch(time: Date, systemTimestamp: Long, touchMetadata: TouchMetadata) =
        track(TouchEvent(touchMetadata.duration, touchMetadata.x, touchMetadata.y, systemTimestamp, startTime = time))

    override fun onGesture(time: Date, gestureMetadata: GestureMetadata) {
        val event = GestureEvent(startTime = time)
        gestureMetadata.checkpoints.forEach {
            // Checkpoint times are stored relative to the gesture start, e.g. a checkpoint at 1500
            // ms with the gesture starting at 1200 ms gets 300; an earlier checkpoint passes
            // through as a negative offset.
            event.addCheckpoint(Checkpoint(it.time - time.time, it.x, it.y))
        }
        track(event)
    }

    /**
     * The fragment name comes from the metadata; the screenshot, if any, is stored before the
     * event is enqueued.
     */
    override fun onFragmentShown(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, fragmentMetadata: FragmentMetadata, bitmap: Bitmap?) =
        track(FragmentEvent(startTime = time, fragmentName = fragmentMetadata.name), viewMetadata, isMasked, bitmap)

    /**
     * Dialog show and hide produce the same event type, told apart only by the APPEAR or DISAPPEAR
     * action.
     */
    override fun onDialogShown(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(AlertViewEvent(AlertViewAction.APPEAR, startTime = time), viewMetadata, isMasked, bitmap)

    override fun onDialogHidden(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(AlertViewEvent(AlertViewAction.DISAPPEAR, startTime = time), viewMetadata, isMasked, bitmap)

    override fun onDisplay(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(DisplayViewEvent(startTime = time), viewMetadata, isMasked, bitmap)

    /**
     * Height and width come from the view metadata, not the resolution metadata, which supplies
     * only the orientation; the same sizes also end up in uiMetadata.
     */
    override fun onResolutionChange(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, resolutionMetadata: ResolutionMetadata, bitmap: Bitmap?) =
        track(
            ResolutionEvent(resolutionMetadata.orientation, viewMetadata.viewHeight, viewMetadata.viewWidth, startTime = time),
            viewMetadata, isMasked, bitmap
        )

    override fun onKeyboardChange(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, keyboardMetadata: KeyboardMetadata, bitmap: Bitmap?) {
        // The open flag picks the event type: only a shown keyboard records position and size, a
        // hidden one records just the time.
        val event = if (keyboardMetadata.isOpen) {
            // Arguments go x, y, width, height in that order, matching the KeyboardPosition
            // parameters.
            val position = KeyboardPosition(keyboardMetadata.x, keyboardMetadata.y, keyboardMetadata.width, keyboardMetadata.height)
            KeyboardShownEvent(position, startTime = time)
        } else {
            KeyboardHiddenEvent(startTime = time)
        }
        track(event, viewMetadata, isMasked, bitmap)
    }

    /**
     * Drawer open and close share one event type and differ only in the OPEN or CLOSE action.
     */
    override fun onNavigationDrawerOpened(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(NavigationDrawerEvent(NavigationDrawerAction.OPEN, startTime = time), viewMetadata, isMasked, bitmap)

    override fun onNavigationDrawerClosed(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(NavigationDrawerEvent(NavigationDrawerAction.CLOSE, startTime = time), viewMetadata, isMasked, bitmap)

    /**
     * The three system navigation callbacks differ only in NavigationType and carry no view
     * metadata or screenshot.
     */
    override fun onBackNavigation(time: Date) = track(NavigationEvent(NavigationType.BACK, startTime = time))

    override fun onHomeNavigation(time: Date) = track(NavigationEvent(NavigationType.HOME, startTime = time))

    override fun onRecentsNavigation(time: Date) = track(NavigationEvent(NavigationType.RECENTS, startTime = time))

    override fun onTableReload(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(TableReloadEvent(startTime = time), viewMetadata, isMasked, bitmap)

    /**
     * The custom name from the metadata is the only payload besides the time, view metadata and
     * screenshot.
     */
    override fun onCustom(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, customMetadata: CustomMetadata, bitmap: Bitmap?) =
        track(CustomEvent(customMetadata.customName, startTime = time), viewMetadata, isMasked, bitmap)

    /**
     * Only the scroll deltas are recorded, not absolute positions.
     */
    override fun onScroll(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, scrollMetadata: ScrollMetadata, bitmap: Bitmap?) =
        track(ScrollEvent(scrollMetadata.deltaX, scrollMetadata.deltaY, startTime = time), viewMetadata, isMasked, bitmap)

    override fun onWebViewLoad(time: Date, viewMetadata: ViewMetadata, isMasked: Boolean, webViewMetadata: WebViewMetadata, bitmap: Bitmap?) =
        track(WebViewLoadEvent(webViewMetadata.url, startTime = time), viewMetadata, isMasked, bitmap)

    /**
     * Bypasses track because there is no view metadata: the session start can get a screenshot but
     * never uiMetadata.
     */
    override fun onStartSessionEvent(time: Date, bitmap: Bitmap?) {
        val event = StartSessionEvent(startTime = time)
        storeScreenshot(event, bitmap)
        enqueue(event)
    }

    /**
     * The event name is taken as given by the caller, with Boolean masking and so no mask color.
     */
    override fun onGenericEvent(time: Date, name: String, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) =
        track(GenericEvent(name = name, startTime = time), viewMetadata, isMasked, bitmap)

    override fun onCompoundStateChanged(
        time: Date,
        viewMetadata: ViewMetadata,
        maskedState: MaskedState,
        compoundButtonMetadata: CompoundButtonMetadata,
        bitmap: Bitmap?
    ) {
        // The action is mapped by enum constant name, so each constant of the metadata action
        // needs a same-named CompoundButtonAction; a name with no match makes valueOf throw
        // IllegalArgumentException.
        val action = CompoundButtonAction.valueOf(compoundButtonMetadata.action.name)
        track(CompoundButtonEvent(action, startTime = time), viewMetadata, maskedState, bitmap)
    }

    /**
     * MaskedState overload: the as? cast yields a color only for a Masked state; for any other
     * state the masked flag is false and the color is null.
     */
    private fun track(event: Event, viewMetadata: ViewMetadata, maskedState: MaskedState, bitmap: Bitmap?) {
        val maskColor = (maskedState as? MaskedState.Masked)?.colorHex
        event.uiMetadata = viewMetadata.toUIMetadata(maskedState is MaskedState.Masked, maskColor)
        storeScreenshot(event, bitmap)
        enqueue(event)
    }

    /**
     * Boolean overload: the mask color is always null here, even when isMasked is true.
     */
    private fun track(event: Event, viewMetadata: ViewMetadata, isMasked: Boolean, bitmap: Bitmap?) {
        event.uiMetadata = viewMetadata.toUIMetadata(isMasked, null)
        storeScreenshot(event, bitmap)
        enqueue(event)
    }

    /**
     * For events with no view: no uiMetadata and no screenshot.
     */
    private fun track(event: Event) = enqueue(event)

    /**
     * Argument order is height, width, x and y position, then the masked flag and color, matching
     * the UIMetadata constructor.
     */
    private fun ViewMetadata.toUIMetadata(isMasked: Boolean, maskColor: String?) =
        UIMetadata(viewHeight, viewWidth, positionX, positionY, isMasked, maskColor)

    /**
     * A screenshot that cannot be kept leaves the event without one.
     */
    private fun storeScreenshot(event: Event, bitmap: Bitmap?) {
        // Without a bitmap there is nothing to encode, and screenshotId and screenshotSize are
        // left untouched.
        if (bitmap == null) return
        val image = screenshotInfoHelper.encode(bitmap)
        // The info is derived from the encoded image rather than the bitmap, so it describes
        // exactly the bytes that are saved.
        val info = screenshotInfoHelper.getScreenshotInfo(image)
        // On success the saved id and size are copied onto the event; on error only a log line is
        // written, and the caller still enqueues the event.
        when (val result = saveScreenshotUseCase.start(SaveScreenshotUseCase.SaveScreenshotParams(info, image))) {
            is Result.Success -> {
                event.screenshotId = result.data.id
                event.screenshotSize = result.data.size
            }
            is Result.Error -> DTLogger.error("Error storing screenshot of ${event.type}: ${result.error}")
        }
    }

    private fun enqueue(event: Event) {
        // The visit id is read once on the calling thread, so the task keeps that visit even if
        // currentVisitId changes before the executor runs; a null id drops the event.
        val visitId = trackingState.currentVisitId ?: return
        // The task is built inside the block because enqueueTask needs the Context that the
        // executor supplies.
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, trackEventTask(TrackEventUseCase.Params(visitId, event)))
        }
    }
}
