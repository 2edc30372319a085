package com.dynatrace.agent.compose.userinteraction.sensor

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.layout.LayoutInfo

/**
 * Called by the rewritten Compose UI code: keeps the attached layouts and, on each hit test, the
 * composable function that was hit, which names the user action of a following click.
 */
object UserInteractionsApi {

    private val attachedLayouts: MutableMap<View, MutableSet<LayoutInfo>> = mutableMapOf()

    /**
     * Name of the innermost composable function of the last hit layout, null when none is known.
     */
    @Volatile
    var lastHitFunctionName: String? = null
        private set

    /**
     * Text of the first BasicText inside the last hit layout, null when it holds none.
     */
    @Volatile
    var lastHitText: String? = null
        private set

    @JvmStatic
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        attachedLayouts.getOrPut(androidComposeView) { mutableSetOf() }.add(layoutInfo)
    }

    @JvmStatic
    fun onDetach(layoutInfo: LayoutInfo) {
        attachedLayouts.values.forEach { it.remove(layoutInfo) }
    }

    @JvmStatic
    fun onDetachedFromWindow(androidComposeView: View) {
        attachedLayouts.remove(androidComposeView)
    }

    @JvmStatic
    fun onNodeCoordinatorHit(layoutInfo: LayoutInfo, hasHit: Boolean, semanticsIdToChildNumber: List<*>) {
        if (!hasHit) return
        lastHitFunctionName = generateSequence(layoutInfo) { it.parentInfo }
            .firstNotNullOfOrNull { layout -> layout.functionName() }
        lastHitText = attachedLayouts.values.flatten().firstNotNullOfOrNull { layout ->
            layout.basicText()?.takeIf { generateSequence(layout) { it.parentInfo }.any { it == layoutInfo } }
        }
    }

    /**
     * A touch that starts in a popup window begins a new hit test there.
     */
    @JvmStatic
    fun onPopupWindowTouchEvent(popupView: View, motionEvent: MotionEvent) {
        if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
            lastHitFunctionName = null
            lastHitText = null
        }
    }

    private fun LayoutInfo.basicText(): String? = try {
        getModifierInfo().firstNotNullOfOrNull { (it.modifier as? DTBasicTextModifier)?.text?.toString() }
    } catch (ignore: Exception) {
        null
    }

    private fun LayoutInfo.functionName(): String? = try {
        getModifierInfo().firstNotNullOfOrNull { (it.modifier as? DTFunctionNameModifier)?.functionName }
    } catch (ignore: Exception) {
        null
    }
}
