/*
 * Offers three privacy levels, each wrapping a core MaskingLevelConfig in the internal levelConfig
 * field that setConfiguration forwards. Safest and Safe are fixed presets. Custom builds a new
 * mutable core config for each instance and exposes fluent methods that edit it in place and
 * return the same object, so settings are chained onto one builder and then passed in as a whole.
 */
package com.dynatrace.android.api.privacy

import android.view.View
import com.dynatrace.android.sessionreplay.core.configuration.masking.MaskingLevelConfig

/**
 * [MaskingConfiguration] provides several predefined configuration options for different privacy
 * preferences.
 */
public sealed class MaskingConfiguration protected constructor(internal val levelConfig: MaskingLevelConfig) {

    /**
     * The most restrictive masking option.
     */
    public class Safest : MaskingConfiguration(MaskingLevelConfig.Safest)

    /**
     * The `safe` option strikes a balance between user privacy and ability to see content in your replay.
     */

    public class Safe : MaskingConfiguration(MaskingLevelConfig.Safe)

    /**
     * Use this option to gain custom control of which elements will be masked and nonmasked.
     * With this Configuration, you can combine multiple masking options to mask and nonmask
     * elements in your application.
     */
    public class Custom : MaskingConfiguration(MaskingLevelConfig.Custom()) {

        /**
         * The cast always succeeds, since Custom hands a freshly built MaskingLevelConfig.Custom
         * to the superclass; this typed reference lets the methods below reach its mutators.
         */
        private val customConfig: MaskingLevelConfig.Custom = levelConfig as MaskingLevelConfig.Custom

        /**
         * Adds a set of view IDs which will get masked.
         *
         * @param ids: the view IDs to be masked.
         */
        public fun addMaskedIds(ids: Set<Int>): Custom {
            // Returning this allows chaining: for example, Custom().addMaskedIds(setOf(1,
            // 2)).addNonMaskedIds(setOf(3)) edits one config twice and yields the same object.
            customConfig.addMaskedIds(ids)
            return this
        }

        /**
         * Removes a set of view IDs from the set which was previously masked.
         *
         * @param ids: the view IDs to be unmasked.
         */
        public fun removeMaskedIds(ids: Set<Int>): Custom {
            customConfig.removeMaskedIds(ids)
            return this
        }

        /**
         * Adds a set of view IDs which won't get masked.
         *
         * @param ids: the view IDs to be unmasked.
         */
        public fun addNonMaskedIds(ids: Set<Int>): Custom {
            // How an ID present in both the masked and non-masked sets is resolved is decided
            // inside MaskingLevelConfig.Custom.
            customConfig.addNonMaskedIds(ids)
            return this
        }

        /**
         * Removes a set of view IDs from the set which was previously nonmasked.
         *
         * @param ids: the view IDs to be masked.
         */
        public fun removeNonMaskedIds(ids: Set<Int>): Custom {
            customConfig.removeNonMaskedIds(ids)
            return this
        }

        /**
         * Marks a view to be explicitly masked.
         *
         * @param viewClass: the [Class] to be masked.
         */
        public fun addMaskedView(viewClass: Class<out View>): Custom {
            // Takes a Class rather than a View instance, so the entry names a type instead of one
            // view object.
            customConfig.addMaskedView(viewClass)
            return this
        }

        /**
         * Marks views to be explicitly masked.
         *
         * @param viewClasses: the set of [Class] instances to be masked.
         */
        public fun addMaskedViews(viewClasses: Set<Class<out View>>): Custom {
            // Same effect as calling addMaskedView once per class, done in a single call on the
            // core config.
            customConfig.addMaskedViews(viewClasses)
            return this
        }

        /**
         * Removes a view reference from the set that was previously masked.
         *
         * @param viewClass: the [Class] to be unmasked.
         */
        public fun removeMaskedView(viewClass: Class<out View>): Custom {
            customConfig.removeMaskedView(viewClass)
            return this
        }

        /**
         * Removes all custom view classes from the set which were previously masked.
         */
        public fun removeAllMaskedViews(): Custom {
            // There is no bulk removal for IDs in this class; they are removed through
            // removeMaskedIds and removeNonMaskedIds.
            customConfig.removeAllMaskedViews()
            return this
        }
    }
}
