/*
 * Tracks value changes of compound buttons laid out by Compose. onAttach finds a node's compound
 * modifier and, after a delay, stores its data in a map keyed by modifier id and hooks radio
 * button updates. onDetach removes the entry, and onCompoundIdUpdate moves it to a new key.
 * onCompoundValueChange looks up each compound element of a modifier chain and reports its value
 * after the modifier's animation duration. Radio updates are ignored while scrolling.
 */
package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.CompoundData
import com.dynatrace.android.internal.api.compose17.model.DTCompoundBaseModifier
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier
import com.dynatrace.android.internal.api.compose17.model.DTCompoundRadioModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class CompoundButtonsHandler(private val scrollStatusProvider: ScrollStatusProvider) :
    CoroutineHandler() {
    /**
     * Entries are keyed by modifier id, and only ids present here produce tracking from
     * onCompoundValueChange. A value change that arrives before the delayed insert in onAttach is
     * therefore not reported.
     */
    private val composableMap: MutableMap<Long, CompoundData> = mutableMapOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        // Any exception while reading modifier info is treated the same as finding no compound
        // modifier, and the node is skipped.
        val compoundModifier =
            try {
                layoutInfo.modifierInfo
                    .find { it.modifier is DTCompoundBaseModifier }
                    ?.modifier as DTCompoundBaseModifier
            } catch (e: Exception) {
                null
            } ?: return

        launchWithDelay {
            val compoundData = CompoundData(compoundModifier, layoutInfo)
            composableMap[compoundModifier.id] = compoundData
            setupRadioButtonEvent(compoundModifier, compoundData, layoutInfo)
        }
    }

    private fun setupRadioButtonEvent(
        modifier: DTCompoundBaseModifier,
        compoundData: CompoundData,
        layoutInfo: LayoutInfo
    ) {
        when (modifier) {
            is DTCompoundRadioModifier -> {
                modifier.setOnUpdate {
                    // Updates that arrive while scrolling are dropped entirely, not deferred.
                    if (scrollStatusProvider.isScrolling) {
                        return@setOnUpdate
                    }

                    val viewId = modifier.id.toString()
                    val composeViewHolder = InstrumentorComposeApi.getComposeViewHolder()
                    composeViewHolder?.toUIComposeView(layoutInfo, viewId)?.let { uiComposeView ->
                        launchWithDelay(compoundData.modifier.animationDuration) {
                            TrackingManager.getTrackingApi()
                                .trackCompoundChange(modifier.value, uiComposeView)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val compoundModifier =
            try {
                layoutInfo.modifierInfo
                    .find { it.modifier is DTCompoundBaseModifier }
                    ?.modifier as DTCompoundBaseModifier
            } catch (e: Exception) {
                null
            } ?: return

        if (composableMap.keys.contains(compoundModifier.id)) {
            composableMap.remove(compoundModifier.id)
        }
    }

    /**
     * If previousId is unknown, nothing changes. An existing entry under newId is overwritten.
     */
    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        composableMap[previousId]?.let {
            composableMap[newId] = it
            composableMap.remove(previousId)
        }
    }

    fun onCompoundValueChange(modifier: Modifier) {
        // Every DTCompoundModifier in the chain is checked, so a chain with several of them
        // produces one event per mapped id.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                val composableId = element.id
                composableMap[composableId]?.let { trackCompoundChange(it, element) }
            }
        }
    }

    private fun trackCompoundChange(
        compoundData: CompoundData,
        modifierElement: DTCompoundModifier
    ) {
        val animationDuration = compoundData.modifier.animationDuration
        val viewId = modifierElement.id.toString()
        val viewHolder = InstrumentorComposeApi.getComposeViewHolder()
        // Nothing is scheduled when no view holder exists or the view cannot be built.
        viewHolder?.toUIComposeView(compoundData.layoutInfo, viewId)?.let { uiComposeView ->
            launchWithDelay(animationDuration) {
                TrackingManager.getTrackingApi()
                    .trackCompoundChange(modifierElement.value, uiComposeView)
            }
        }
    }
}
