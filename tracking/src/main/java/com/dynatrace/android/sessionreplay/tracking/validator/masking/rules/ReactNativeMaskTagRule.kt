/*
 * Passes React Native views whose native-id tag equals the masking sentinel. The tag key's
 * resource id is resolved once, from the application context of the first React Native view
 * checked.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.content.Context
import android.view.View
import com.dynatrace.android.sessionreplay.tracking.validator.Validation
import java.util.Collections
import java.util.WeakHashMap

/**
 * as deterministic as we can be without crawling everything
 */
internal class ReactNativeMaskTagRule : Validation<View> {

    private companion object {
        const val RN_PACKAGE = "com.facebook.react"
        const val RN_NATIVE_ID_RES_NAME = "view_tag_native_id"
        const val MASKING_SENTINEL = "data-dtrum-mask"
    }

    /**
     * Weak keys let masked views be collected. A cached view stays masked even if its tag later
     * changes, while unmasked views are rechecked on every call.
     */
    private val maskedViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    private var resolvedNativeIdKey: Int = 0
    private var resolutionAttempted: Boolean = false

    override fun validate(subject: View): Boolean {
        val subjectIsRn = subject::class.java.name.startsWith(RN_PACKAGE)
        if (!subjectIsRn) {
            return false
        }
        return maskedViews.contains(subject) || run {
            // The flag is set before the lookup, so a lookup that finds nothing is never retried,
            // and every view then fails.
            if (!resolutionAttempted) {
                resolveResourceId(subject.context.applicationContext)
            }
            val masked = resolvedNativeIdKey != 0 && subject.getTag(resolvedNativeIdKey) == MASKING_SENTINEL
            if (masked) {
                maskedViews.add(subject)
            }
            masked
        }
    }

    private fun resolveResourceId(context: Context) {
        resolutionAttempted = true
        // The React Native package is searched first, then the app's own package if that search
        // returns 0.
        resolvedNativeIdKey = context.resources.getIdentifier(
            RN_NATIVE_ID_RES_NAME,
            "id",
            RN_PACKAGE
        ).takeUnless { it == 0 } ?: context.resources.getIdentifier(
            RN_NATIVE_ID_RES_NAME,
            "id",
            context.packageName
        )
    }
}
