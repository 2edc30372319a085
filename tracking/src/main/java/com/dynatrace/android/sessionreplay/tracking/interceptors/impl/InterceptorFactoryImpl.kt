/*
 * Builds the interceptors that hook views, fragments, web views, dialogs and popups for session
 * replay, and wires each one's callbacks to the matching tracker from TrackerFactory. Each
 * interceptor except the keyboard one lives in a nullable backing field whose getter builds it on
 * first read and stores it, so every later read returns that same instance. Callbacks wrap the raw
 * Android view in UIView and fetch their tracker at event time; when the factory returns no
 * tracker, the safe call drops the event. The fragment callback routes resumed fragment views
 * through the shared view group interceptor, which itself holds this factory.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.interceptors.DialogInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.FragmentInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.interceptors.KeyboardInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.PopupInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.ReloadInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.ViewInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.WebLoadInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.CompoundButtonInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.CompoundButtonInterceptorImpl
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.RadioGroupInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.RadioGroupInterceptorImpl
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.fragments.FragmentInterceptorImpl
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.webview.WebViewInterceptor
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.SecuredViewValidator

/**
 * The two validators are passed only to the edit text, compound button and radio group
 * interceptors; every other interceptor talks to trackerFactory alone.
 */
internal class InterceptorFactoryImpl(
    private val trackerFactory: TrackerFactory,
    private val maskingValidator: MaskingValidator,
    private val securedViewValidator: SecuredViewValidator
) : InterceptorFactory {

    // Each interceptor is created on first access and cached afterwards
    private var listViewReloadInterceptor: ListViewReloadInterceptor? = null
        get() = field ?: ListViewReloadInterceptor(
            { trackerFactory.getTableReloadTracker()?.trackTableReload(UIView(it)) }
        ).also { field = it }

    /**
     * Scroll deltas reach the scroll tracker unchanged, together with the scrolled view wrapped as
     * UIView.
     */
    private var viewScrollInterceptor: ViewScrollInterceptor? = null
        get() = field ?: ViewScrollInterceptor(
            scrollListener = { view, deltaX, deltaY ->
                trackerFactory.getScrollTracker()?.trackScroll(UIView(view), deltaX, deltaY)
            }
        ).also { field = it }

    /**
     * Uses the same scroll tracker callback as the plain variant; getViewScrollViewInterceptor
     * picks between the two on each call, and each one is cached separately.
     */
    private var reactNativeViewScrollInterceptor: ReactNativeViewScrollInterceptor? = null
        get() = field ?: ReactNativeViewScrollInterceptor(
            scrollListener = { view, deltaX, deltaY ->
                trackerFactory.getScrollTracker()?.trackScroll(UIView(view), deltaX, deltaY)
            }
        ).also { field = it }

    @get:JvmName("listViewScrollInterceptorInstance")
    private var listViewScrollInterceptor: ListViewScrollInterceptor? = null
        get() = field ?: ListViewScrollInterceptor(
            { view, deltaX, deltaY ->
                trackerFactory.getScrollTracker()?.trackScroll(UIView(view), deltaX, deltaY)
            }
        ).also { field = it }

    /**
     * The begin-edit callback carries the class name, resource name, field text and the secured
     * and masked flags, which the interceptor works out with the two validators. End-of-edit and
     * per-keystroke callbacks go to the same input tracker.
     */
    private var editTextInterceptor: EditTextInterceptor? = null
        get() = field ?: EditTextInterceptor(
            maskingValidator,
            securedViewValidator,
            { view, className, resourceName, text, isSecured, isMasked ->
                trackerFactory.getInputTracker()?.startInput(UIView(view), className, resourceName, text, isSecured, isMasked)
            },
            { view, className, resourceName, text ->
                trackerFactory.getInputTracker()?.endInput(UIView(view), className, resourceName, text)
            },
            { view, text ->
                trackerFactory.getInputTracker()?.addKeystroke(UIView(view), text)
            }
        ).also { field = it }

    /**
     * Gets this factory rather than a tracker, and is the same cached instance that the
     * fragment-resumed callback uses through getViewInterceptor.
     */
    private var viewGroupInterceptor: ViewGroupInterceptor? = null
        get() = field ?: ViewGroupInterceptor(
            interceptorFactory = this
        ).also { field = it }

    /**
     * Declared as the WebLoadInterceptor interface but built as WebViewInterceptor; the callback
     * gets (view, url) and passes them to trackWebviewLoad in the order (url, view).
     */
    @get:JvmName("webLoadInterceptorInstance")
    private var webLoadInterceptor: WebLoadInterceptor? = null
        get() = field ?: WebViewInterceptor(
            { view, url ->
                trackerFactory.getWebviewTracker()?.trackWebviewLoad(url, UIView(view))
            },
        ).also { field = it }

    /**
     * Only the view and the checked state reach the compound button tracker; the callback ignores
     * its third argument.
     */
    @get:JvmName("compoundButtonInterceptorInstance")
    private var compoundButtonInterceptor: CompoundButtonInterceptor? = null
        get() = field ?: CompoundButtonInterceptorImpl(
            maskingValidator = maskingValidator,
            { view, checked, _ ->
                trackerFactory.getCompoundButtonTracker()?.trackCompoundButtonStateChanged(checked, UIView(view))
            }
        ).also { field = it }

    /**
     * Radio group changes go to the same compound button tracker as single compound buttons, with
     * the third argument ignored here as well.
     */
    @get:JvmName("radioGroupInterceptorInstance")
    private var radioGroupInterceptor: RadioGroupInterceptor? = null
        get() = field ?: RadioGroupInterceptorImpl(
            maskingValidator = maskingValidator,
            { view, checked, _ ->
                trackerFactory.getCompoundButtonTracker()?.trackCompoundButtonStateChanged(checked, UIView(view))
            }
        ).also { field = it }

    /**
     * Show and dismiss events pass the dialog itself to the dialog tracker; touches inside the
     * dialog reach the dialog gesture tracker through the tracking API.
     */
    @get:JvmName("dialogInterceptorInstance")
    private var dialogInterceptor: DialogInterceptor? = null
        get() = field ?: DialogInterceptorImpl(
            { dialog -> trackerFactory.getDialogTracker()?.trackShown(dialog) },
            { dialog -> trackerFactory.getDialogTracker()?.trackDismissed(dialog) }
        ).also { field = it }

    /**
     * Every show and dismiss callback is an empty lambda, so touches are the only popup events
     * that reach a tracker.
     */
    @get:JvmName("popupInterceptorInstance")
    private var popupInterceptor: PopupInterceptor? = null
        get() = field ?: PopupInterceptorImpl(
            {},
            {},
            {},
            {},
            {},
            {},
            { event -> trackerFactory.getPopupGestureTracker()?.trackTouch(UIMotionEvent(event)) }
        ).also { field = it }


    /**
     * The property getter never yields null after building, so the cast only narrows the type to
     * the interface's generic form.
     */
    override fun getTableReloadInterceptor(): ReloadInterceptor<View> {
        return listViewReloadInterceptor as ReloadInterceptor<View>
    }

    // React Native apps use a dedicated scroll interceptor
    override fun getViewScrollViewInterceptor(): ViewInterceptor<View> {
        // The React Native check runs on every call and is not stored, so the result follows
        // whatever the gate reports at that moment.
        return if (ReplayEventTriggerGate.isReactNative()) {
            reactNativeViewScrollInterceptor as ViewInterceptor<View>
        } else {
            viewScrollInterceptor as ViewInterceptor<View>
        }
    }

    /**
     * Returns the concrete class, not an interface, through the same lazily cached property.
     */
    override fun getListViewScrollInterceptor(): ListViewScrollInterceptor {
        return listViewScrollInterceptor as ListViewScrollInterceptor
    }

    /**
     * Resumed and visible fragments are both recorded as fragment displays; only the resumed path
     * also hooks the view hierarchy.
     */
    @get:JvmName("fragmentInterceptorInstance")
    private var fragmentInterceptor: FragmentInterceptor<View>? = null
        get() = field ?: FragmentInterceptorImpl(
            { view, name ->
                if (view is ViewGroup) {
                    // Hands a resumed fragment's root ViewGroup to the shared view group
                    // interceptor before the display is recorded; a resumed root that is not a
                    // ViewGroup is only recorded.
                    getViewInterceptor().interceptView(view)
                }
                trackerFactory.getFragmentTracker()?.trackFragmentDisplay(name, UIView(view))
            },
            { viewGroup, name -> trackerFactory.getFragmentTracker()?.trackFragmentDisplay(name, UIView(viewGroup)) }
        ).also { field = it }

    override fun getFragmentInterceptor(): FragmentInterceptor<View> {
        // The getter of the property declared just above builds it on first use, so it is ready
        // before any interface method returns it.
        return fragmentInterceptor as FragmentInterceptor<View>
    }

    override fun getEditTextInterceptor(): ViewInterceptor<EditText> {
        return editTextInterceptor as ViewInterceptor<EditText>
    }

    override fun getViewInterceptor(): ViewInterceptor<ViewGroup> {
        // Returns the same instance that is wired with this factory and used by the
        // fragment-resumed callback.
        return viewGroupInterceptor as ViewInterceptor<ViewGroup>
    }

    override fun getWebLoadInterceptor(): WebLoadInterceptor {
        return webLoadInterceptor as WebLoadInterceptor
    }

    override fun getKeyboardInterceptor(): KeyboardInterceptor {
        // Unlike every other getter, this one makes a new KeyboardInterceptorImpl on each call and
        // caches nothing.
        return KeyboardInterceptorImpl(trackerFactory)
    }

    override fun getCompoundButtonInterceptor(): CompoundButtonInterceptor {
        return compoundButtonInterceptor as CompoundButtonInterceptor
    }

    override fun getRadioGroupInterceptor(): RadioGroupInterceptor {
        // Reads the lazily cached radio group interceptor, so repeated calls return one instance
        // that shares the compound button tracker callback.
        return radioGroupInterceptor as RadioGroupInterceptor
    }

    override fun getDialogInterceptor(): DialogInterceptor {
        return dialogInterceptor as DialogInterceptor
    }

    override fun getPopupInterceptor(): PopupInterceptor {
        // Returns the cached popup interceptor, whose only live callback forwards touches to the
        // window action tracker.
        return popupInterceptor as PopupInterceptor
    }
}
