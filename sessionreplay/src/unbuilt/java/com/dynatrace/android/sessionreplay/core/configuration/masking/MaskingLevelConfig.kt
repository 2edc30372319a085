package com.dynatrace.android.sessionreplay.core.configuration.masking

import android.view.View

/**
 * Exposes configuration for masking rules which apply during capture of views and which affect the
 * strength of the string masking of the captured screenshots
 */
sealed class MaskingLevelConfig private constructor() {

    /**
     * Objects: every MaskingConfiguration.Safest refers to this same instance, so it must hold no
     * per-configuration state.
     */
    object Safest : MaskingLevelConfig()

    object Safe : MaskingLevelConfig()

    /**
     * A class rather than an object, so each MaskingConfiguration.Custom holds a separate
     * instance. The private sealed constructor means Safest, Safe and Custom are the only
     * subtypes, so a when over them needs no else branch.
     */
    class Custom : MaskingLevelConfig() {

        /**
         * Specifies a masking rule identified exclusively through a view's id.
         * @param ids - Ids of views to be masked
         */
        fun addMaskedIds(ids: Set<Int>) {
        }

        /**
         * Removes a masking rule identified exclusively through a view's id.
         * @param ids - Ids of views to remove from masking configuration
         */
        fun removeMaskedIds(ids: Set<Int>) {
        }

        /**
         * Specifies a masking rule identified exclusively through a view's id.
         * @param ids - Ids of views to be exempt from masking
         */
        fun addNonMaskedIds(ids: Set<Int>) {
        }

        /**
         * Removes a masking rule identified exclusively through a view's id.
         * @param ids - Ids of views whose masking exemption should be removed
         */
        fun removeNonMaskedIds(ids: Set<Int>) {
        }

        /**
         * Specifies a masking rule identified exclusively through a view's class.
         * @param viewClass - Class of view (and its subclasses) to be masked
         */
        fun addMaskedView(viewClass: Class<out View>) {
        }

        /**
         * Specifies a list of masking rules identified exclusively through  view classes.
         * @param viewClasses - Class of views (and their subclasses) to be masked
         */
        fun addMaskedViews(viewClasses: Set<Class<out View>>) {
        }

        /**
         * Removes a masking rule identified exclusively through a view's class.
         * @param viewClass - Class of view (and its subclasses)to be removed
         */
        fun removeMaskedView(viewClass: Class<out View>) {
        }

        /**
         * Removes all masking rules identified through view classes.
         */
        fun removeAllMaskedViews() {
        }
    }

}
