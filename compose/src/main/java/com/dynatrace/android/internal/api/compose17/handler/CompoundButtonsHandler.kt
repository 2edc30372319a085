/*
 * Tracks value changes of compound controls whose modifier chain carries a DTCompoundBaseModifier.
 * onAttach finds that modifier and, after a delay, registers a CompoundData under the modifier's
 * id in composableMap; for radio modifiers it also installs an update callback.
 * onCompoundValueChange walks a modifier chain and reports each registered DTCompoundModifier's
 * value after that control's animation duration. onCompoundIdUpdate re-keys an entry and onDetach
 * removes it. Value changes therefore reach tracking only while an entry is registered under the
 * element's current id.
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

class CompoundButtonsHandler(
    private val scrollStatusProvider: ScrollStatusProvider
) : CoroutineHandler() {

    /**
     * Keyed by modifier id, one entry per id; registering the same id again overwrites the earlier
     * entry.
     */
    private val composableMap = mutableMapOf<Long, CompoundData>()

    fun onAttach(layoutInfo: LayoutInfo) {
        // Only the first matching modifier is used. Any exception while reading modifier info is
        // treated as no compound modifier, so the node is ignored.
        val compoundModifier = try {
            layoutInfo.getModifierInfo().find {
                it.modifier is DTCompoundBaseModifier
            }?.modifier as DTCompoundBaseModifier?
        } catch (ex: Exception) {
            null
        }

        compoundModifier?.also {
            // The map and the radio callback are only set up when this delayed block runs, using
            // the handler's default delay.
            launchWithDelay {
                val compoundData = CompoundData(it, layoutInfo)
                composableMap[it.id] = compoundData
                setupRadioButtonEvent(it, compoundData, layoutInfo)
            }
        }
    }

    private fun setupRadioButtonEvent(
        compoundModifier: DTCompoundBaseModifier,
        compoundData: CompoundData,
        layoutInfo: LayoutInfo
    ) {
        if (compoundModifier is DTCompoundRadioModifier) {
            compoundModifier.setOnUpdate {
                // Radio updates that arrive during a scroll are dropped, not deferred.
                if (scrollStatusProvider.isScrolling()) {
                    return@setOnUpdate
                }
                val viewId = compoundModifier.id.toString()
                // The view is resolved from the layout node and the id as a string. If the holder
                // or view is null, nothing is tracked.
                InstrumentorComposeApi.composeViewHolder?.toUIComposeView(layoutInfo, viewId)
                    ?.also { view ->
                        launchWithDelay(compoundData.modifier.animationDuration) {
                            TrackingManager.trackingApi.trackCompoundChange(
                                compoundModifier.value,
                                view
                            )
                        }
                    }
            }
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val compoundModifier = try {
            layoutInfo.getModifierInfo().find {
                it.modifier is DTCompoundBaseModifier
            }?.modifier as DTCompoundBaseModifier?
        } catch (ex: Exception) {
            null
        }

        compoundModifier?.also {
            if (composableMap.keys.contains(it.id)) {
                composableMap.remove(it.id)
            }
        }
    }

    /**
     * Moves the entry from previousId to newId, overwriting any entry already at newId. This is a
     * no-op if previousId is not registered.
     */
    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        composableMap[previousId]?.also {
            composableMap[newId] = it
            composableMap.remove(previousId)
        }
    }

    fun onCompoundValueChange(modifier: Modifier) {
        // foldIn visits every element of the chain, so each registered DTCompoundModifier in it
        // triggers its own tracking call.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                composableMap[element.id]?.also { compoundData ->
                    trackCompoundChange(compoundData, element)
                }
            }
        }
    }

    private fun trackCompoundChange(
        compoundData: CompoundData,
        modifierElement: DTCompoundModifier
    ) {
        // The delay comes from the registered modifier in compoundData, while the value and id
        // come from the element passed in.
        val animationDelay = compoundData.modifier.animationDuration
        val viewId = modifierElement.id.toString()
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView(
            compoundData.layoutInfo,
            viewId
        )?.also { view ->
            launchWithDelay(animationDelay) {
                TrackingManager.trackingApi.trackCompoundChange(modifierElement.value, view)
            }
        }
    }
}
