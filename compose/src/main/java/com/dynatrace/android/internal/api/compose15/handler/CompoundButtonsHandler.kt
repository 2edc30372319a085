/*
 * Tracks value changes of layout nodes marked with a DTCompoundBaseModifier. onAttach records each
 * marked node in composableMap under the modifier id, onDetach removes it, and onCompoundIdUpdate
 * moves an entry when the id changes. Checkbox-style changes arrive through onCompoundValueChange.
 * Radio modifiers instead get an onUpdate hook at attach time. Both paths send trackCompoundChange
 * after the modifier's animationDuration.
 */
package com.dynatrace.android.internal.api.compose15.handler

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.CompoundData
import com.dynatrace.android.internal.api.compose15.model.DTCompoundBaseModifier
import com.dynatrace.android.internal.api.compose15.model.DTCompoundModifier
import com.dynatrace.android.internal.api.compose15.model.DTCompoundRadioModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

@OptIn(ExperimentalComposeUiApi::class)
internal class CompoundButtonsHandler(
    private val scrollStatusProvider: ScrollStatusProvider
) : CoroutineHandler() {

    /**
     * Holds the modifier and the LayoutInfo that are needed later to build the tracked view for a
     * change.
     */
    private val composableMap = mutableMapOf<Long, CompoundData>()

    fun onAttach(layoutInfo: LayoutInfo) {
        // Any failure while reading the modifier info is treated as "no compound modifier".
        val modifier =
            try {
                // Only the first DTCompoundBaseModifier on the node is used, and a node without
                // one is ignored.
                layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTCompoundBaseModifier }
                    ?.modifier as? DTCompoundBaseModifier
            } catch (e: Exception) {
                null
            } ?: return

        launchWithDelay {
            val compoundData = CompoundData(modifier, layoutInfo)
            // A repeated attach with the same id replaces the earlier entry.
            composableMap[modifier.id] = compoundData

            setupRadioButtonEvent(
                modifier,
                compoundData,
                layoutInfo
            )
        }
    }

    private fun setupRadioButtonEvent(
        modifier: DTCompoundBaseModifier,
        compoundData: CompoundData,
        layoutInfo: LayoutInfo
    ) {
        if (modifier is DTCompoundRadioModifier) {
            // Radio selections are reported through this callback rather than through
            // onCompoundValueChange, and updates that arrive while scrolling is in progress are
            // dropped.
            modifier.onUpdate = onUpdate@{
                if (!scrollStatusProvider.isScrolling()) {
                    val viewId = modifier.id.toString()
                    val uiComposeView =
                        InstrumentorComposeApi.composeViewHolder
                            ?.toUIComposeView(layoutInfo, viewId)
                            ?: return@onUpdate

                    // modifier.value is read inside the delayed block, so the value sent is the
                    // one at send time, not at update time.
                    val animationDelay = compoundData.modifier.animationDuration

                    launchWithDelay(animationDelay) {
                        TrackingManager.trackingApi.trackCompoundChange(
                            modifier.value,
                            uiComposeView
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses the same lookup as onAttach, so a node whose modifier info cannot be read keeps its
     * entry.
     */
    fun onDetach(layoutInfo: LayoutInfo) {
        val modifier =
            try {
                layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTCompoundBaseModifier }
                    ?.modifier as? DTCompoundBaseModifier
            } catch (e: Exception) {
                null
            } ?: return
        if (composableMap.keys.contains(modifier.id)) {
            composableMap.remove(modifier.id)
        }
    }

    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        // If previousId has no entry nothing happens. If newId already has one, it is overwritten.
        composableMap[previousId]?.
        also { compoundData ->
            composableMap[newId] = compoundData
            composableMap.remove(previousId)
        }
    }

    fun onCompoundValueChange(modifier: Modifier) {
        // Each DTCompoundModifier in the chain with a known id gets its own event, and unknown ids
        // are skipped silently.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                 val modifierElementCompoundId = element.id
                 val compoundData = composableMap[modifierElementCompoundId]
                 if (compoundData != null) {
                    trackCompoundChange(
                        compoundData,
                        element
                    )
                }
            }
        }
    }

    private fun trackCompoundChange(
        compoundData: CompoundData,
        modifierElement: DTCompoundModifier
    ) {
        val animationDelay = compoundData.modifier.animationDuration
        val viewId = modifierElement.id.toString()
        // Builds the view from the LayoutInfo stored at attach time, with the element id as view
        // id. Without a compose view holder nothing is sent.
        val uiComposeView =
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView(
                compoundData.layoutInfo,
                viewId
            )
                ?: return
        launchWithDelay(animationDelay) {
            TrackingManager.trackingApi.trackCompoundChange(
                modifierElement.value,
                uiComposeView
            )
        }
    }
}
