/*
 * Defines preset masking levels as a sealed hierarchy that supplies view classes to mask and view
 * ids to mask or leave unmasked. Safe and Safest are singletons whose class sets come from the
 * companion builders. Each Custom instance builds its own set from the Safest list and can then
 * edit both classes and ids.
 */
package com.dynatrace.android.sessionreplay.core.configuration.masking

import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.compose.ui.platform.ComposeView

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.configuration.MaskingConfiguration
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider
import com.google.android.material.textfield.TextInputLayout

internal sealed class MaskingLevelConfig(
    protected val maskedViewsSet: MutableSet<Class<out View>>
) : MaskingConfiguration, NativeMaskingConfigurationProvider {
    /**
     * The getter returns the backing set itself, so a caller holding it sees later Custom edits to
     * that set.
     */
    override val maskedViews: Set<Class<out View>>
        get() = maskedViewsSet
    /**
     * Preset levels have no id rules, so each read returns an empty set. Custom overrides both id
     * properties with editable sets.
     */
    override val maskedIds: Set<Int>
        get() = setOf()
    override val nonMaskedIds: Set<Int>
        get() = setOf()

    private companion object {
        fun safeMaskedViews(): MutableSet<Class<out View>> {
            val crossViewsBlock: MutableSet<Class<out View>> = mutableSetOf(
                EditText::class.java
            )
            // Optional library views may be missing at runtime
            try {
                crossViewsBlock.apply {
                    // Both adds share one try, so if TextInputLayout cannot be loaded, ComposeView
                    // is skipped too and only EditText remains.
                    add(TextInputLayout::class.java)
                    add(ComposeView::class.java)
                }
            } catch (e: Throwable) {
                // Catching Throwable covers class-loading errors as well as exceptions. A missing
                // library only logs, and the builder still returns the base set.
                DTLogger.info("Class not found with error: ${e.localizedMessage}")
            }
            return crossViewsBlock
        }

        // Follows the same fallback pattern as safeMaskedViews, but the base set also covers text,
        // compound-button, radio-group, image and web views.
        fun safestMaskedViews(): MutableSet<Class<out View>> {
            val crossViewsBlock: MutableSet<Class<out View>> = mutableSetOf(
                EditText::class.java,
                RadioGroup::class.java,
                CompoundButton::class.java,
                TextView::class.java,
                ImageView::class.java,
                WebView::class.java,
            )
            try {
                crossViewsBlock.apply {
                    add(TextInputLayout::class.java)
                    add(ComposeView::class.java)
                }
            } catch (e: Throwable) {
                DTLogger.info("Class not found with error: ${e.localizedMessage}")
            }
            return crossViewsBlock
        }
    }

    object Safe : MaskingLevelConfig(
        safeMaskedViews()
    )

    object Safest : MaskingLevelConfig(
        safestMaskedViews()
    )

    /**
     * Each instance starts from a fresh Safest set, so edits on one Custom never reach Safest or
     * another instance.
     */
    class Custom : MaskingLevelConfig(
        safestMaskedViews()
    ) {
        override val maskedIds: MutableSet<Int> = mutableSetOf<Int>()
        override val nonMaskedIds: MutableSet<Int> = mutableSetOf<Int>()

        fun addMaskedIds(ids: Set<Int>) {
            maskedIds.addAll(ids)
        }

        fun removeMaskedIds(ids: Set<Int>) {
            maskedIds.removeAll(ids)
        }

        fun addNonMaskedIds(ids: Set<Int>) {
            nonMaskedIds.addAll(ids)
        }

        fun removeNonMaskedIds(ids: Set<Int>) {
            nonMaskedIds.removeAll(ids)
        }

        fun addMaskedView(viewClass: Class<out View>) {
            maskedViewsSet.add(viewClass)
        }

        fun addMaskedViews(viewClasses: Set<Class<out View>>) {
            maskedViewsSet.addAll(viewClasses)
        }

        fun removeMaskedView(viewClass: Class<out View>) {
            maskedViewsSet.remove(viewClass)
        }

        /**
         * Only the class set is cleared; maskedIds and nonMaskedIds keep their contents.
         */
        fun removeAllMaskedViews() {
            maskedViewsSet.clear()
        }
    }
}
