/*
 * Reports value changes of compound buttons whose layout node carries a DTCompoundBaseModifier to
 * the session-replay tracking API. onAttach registers a CompoundData in composableMap under the
 * modifier id, onDetach removes it, and onCompoundIdUpdate moves an entry to a new key. Changes
 * arrive through two paths: onCompoundValueChange looks up each DTCompoundModifier in a modifier
 * chain, and radio modifiers get an onUpdate callback when they attach. Both paths delay the
 * tracking call by the modifier's animationDuration. Registration runs inside launchWithDelay, so
 * a change seen before that block has run finds no entry and is skipped.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.CompoundData
import com.dynatrace.android.internal.api.compose14.model.DTCompoundBaseModifier
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier
import com.dynatrace.android.internal.api.compose14.model.DTCompoundRadioModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class CompoundButtonsHandler(private val scrollStatusProvider: ScrollStatusProvider) : CoroutineHandler() {

    /**
     * Maps a modifier id to its data. An entry exists only from the time the attach block runs
     * until detach or a re-key.
     */
    internal val composableMap: MutableMap<Long, CompoundData> = mutableMapOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        // When no modifier matches, the non-null cast of null throws. The catch turns that, and
        // any error while reading modifier info, into null, which ends the attach.
        val instrumentedModifier = try {
            layoutInfo.getModifierInfo().firstOrNull {
                it.modifier is DTCompoundBaseModifier
            }?.modifier as DTCompoundBaseModifier
        } catch (e: Exception) {
            null
        } ?: return

        // The data object, the map entry and the radio callback are all set up inside the launched
        // block.
        launchWithDelay {
            val composeData = CompoundData(instrumentedModifier, layoutInfo)
            composableMap[instrumentedModifier.id] = composeData
            setupRadioButtonEvent(instrumentedModifier, composeData, layoutInfo)
        }
    }

    internal fun setupRadioButtonEvent(
        instrumentedModifier: DTCompoundBaseModifier,
        compoundModel: CompoundData,
        layoutInfo: LayoutInfo,
    ) {
        // Non-radio modifiers return here and get no callback from this method.
        if (instrumentedModifier !is DTCompoundRadioModifier) return

        instrumentedModifier.setOnUpdate onUpdate@{
            // Updates that fire while scrollStatusProvider reports scrolling are dropped, not
            // queued.
            if (!scrollStatusProvider.isScrolling()) {
                val viewId = instrumentedModifier.id.toString()
                val holder = InstrumentorComposeApi.getComposeViewHolder() ?: return@onUpdate
                val view = holder.toUIComposeView(layoutInfo, viewId) ?: return@onUpdate
                val delay = compoundModel.modifier.animationDuration

                // The value is read when the delayed block runs, not when the update fires. For
                // example, with an animationDuration of 100, the value reported is the one current
                // 100 units later.
                launchWithDelay(delay) {
                    TrackingManager.trackingApi.trackCompoundChange(instrumentedModifier.value, view)
                }
            }
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        // This uses the same lookup as onAttach. If a node detaches before its attach block has
        // run, there is nothing to remove yet, and that later block still adds its entry.
        val instrumentedModifier = try {
            layoutInfo.getModifierInfo().firstOrNull {
                it.modifier is DTCompoundBaseModifier
            }?.modifier as DTCompoundBaseModifier
        } catch (e: Exception) {
            null
        } ?: return

        if (composableMap.keys.contains(instrumentedModifier.id)) {
            composableMap.remove(instrumentedModifier.id)
        }
    }

    /**
     * Moves an entry from previousId to newId, overwriting any entry already at newId. An unknown
     * previousId changes nothing. For example, with {5→A}, calling onCompoundIdUpdate(5, 9) leaves
     * {9→A}.
     */
    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        composableMap[previousId]?.let { composableModel ->
            composableMap[newId] = composableModel
            composableMap.remove(previousId)
        }
    }

    fun onCompoundValueChange(modifier: Modifier) {
        // foldIn visits each element of the chain in order. Every DTCompoundModifier with a
        // registered id is tracked, so a chain holding two of them can produce two events, while
        // unregistered ids are skipped.
        return modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                val composableId = element.id
                composableMap[composableId]?.let { trackCompoundChange(it, element) }
            }
        }
    }

    private fun trackCompoundChange(
        compoundData: CompoundData,
        modifierElement: DTCompoundModifier,
    ) {
        val delay = compoundData.modifier.animationDuration
        val viewId = modifierElement.id.toString()
        // The holder and view are resolved before the delay; if either is missing, the change is
        // dropped.
        val composeViewHolder = InstrumentorComposeApi.getComposeViewHolder() ?: return
        val uiView = composeViewHolder.toUIComposeView(compoundData.layoutInfo, viewId) ?: return
        launchWithDelay(delay) {
            TrackingManager.trackingApi.trackCompoundChange(modifierElement.value, uiView)
        }
    }
}
