package com.dynatrace.android.api.privacy

import android.view.View

import com.dynatrace.android.sessionreplay.core.configuration.masking.MaskingLevelConfig

@Suppress("DEPRECATION")
sealed class MaskingConfiguration(
    internal val levelConfig: MaskingLevelConfig
) {
    /**
     * Safe and Safest refer to preset level configs and expose no mutators. Only Custom builds a
     * fresh config for each instance, so edits to one Custom never reach another.
     */
    class Safe : MaskingConfiguration(MaskingLevelConfig.Safe)
    class Safest : MaskingConfiguration(MaskingLevelConfig.Safest)
    /**
     * Every method changes this instance's config in place and returns this, so calls can be
     * chained.
     */
    class Custom :
        MaskingConfiguration(MaskingLevelConfig.Custom()) {
        /**
         * This cast cannot fail, because the constructor always passes a
         * MaskingLevelConfig.Custom. The typed reference lets the methods below reach Custom-only
         * operations.
         */
        private val customConfig = levelConfig as MaskingLevelConfig.Custom

        /**
         * Add a set of IDs the agent will detect for masking.
         * Views with these IDs will be masked in all session replay activities
         * if [custom] [Builder.setMaskingLevel masking level]
         * has been configured.
         * @param ids one or more IDs to be masked
         */
        fun addMaskedIds(ids: Set<Int>): Custom {
            customConfig.addMaskedIds(ids)
            return this
        }

        /**
         * Remove a set of IDs from the set of IDs the agent will detect for masking.
         * Views with these IDs will be unmasked in all session replay activities -
         * even if [custom] [Builder.setMaskingLevel masking level]
         * has been configured.
         * @param ids one or more IDs not to mask
         */
        fun removeMaskedIds(ids: Set<Int>): Custom {
            // Removing an ID that was never added is simply delegated to the config; nothing here
            // checks for it.
            customConfig.removeMaskedIds(ids)
            return this
        }
        /**
         * Add a set of IDs the agent will detect for non-masking.
         * Views with these IDs will be unmasked in all session replay activities -
         * even if [custom] [Builder.setMaskingLevel masking level]
         * has been configured.
         * @param ids one or more IDs not to mask
         */
        fun addNonMaskedIds(ids: Set<Int>): Custom {
            customConfig.addNonMaskedIds(ids)
            return this
        }

        /**
         * Remove a set of IDs from the set of IDs the agent will detect for non-masking.
         * Views with these IDs will be masked in all session replay activities
         * if [custom] [Builder.setMaskingLevel masking level]
         * has been configured.
         * @param ids one or more IDs to be masked
         */
        fun removeNonMaskedIds(ids: Set<Int>): Custom {
            customConfig.removeNonMaskedIds(ids)
            return this
        }

        /**
         * Add a view class the agent will detect for masking.
         * Views of these classes will be masked in all session replay activities
         * if [custom] [Builder.setMaskingLevel]
         * has been configured.
         *
         * Please note that subclasses are not covered by the aforementioned rule,
         * its necessary to explicitly add them.
         * @param viewClass one view class to be masked
         */
        fun addMaskedView(viewClass: Class<out View>): Custom {
            // A single class is added as its own rule. Subclasses still need their own entries, as
            // the note above says.
            customConfig.addMaskedView(viewClass)
            return this
        }

        /**
         * Add a set of view classes the agent will detect for masking.
         * Views of these classes will be masked in all session replay activities
         * if [custom] [Builder.setMaskingLevel masking level]
         * has been configured.
         *
         * Please note that subclasses are not covered by the aforementioned rule,
         * its necessary to explicitly add them.
         * @param viewClasses a set of view classes to be masked
         */
        @Suppress("JvmOverloads")
        fun addMaskedViews(viewClasses: Set<Class<out View>>): Custom {
            customConfig.addMaskedViews(viewClasses)
            return this
        }

        /**
         * Remove a single view class the agent will detect for masking.
         * Views of this class will no longer be masked by this rule
         * if [custom] [Builder.setMaskingLevel]
         * has been configured.
         *
         * Please note that subclasses are not covered by the aforementioned rule,
         * its necessary to explicitly remove them.
         * @param viewClass one view class not to mask
         */
        fun removeMaskedView(viewClass: Class<out View>): Custom {
            customConfig.removeMaskedView(viewClass)
            return this
        }

        /**
         * Remove all the existing masked view class configurations
         */
        fun removeAllMaskedViews(): Custom {
            customConfig.removeAllMaskedViews()
            return this
        }
    }
}
