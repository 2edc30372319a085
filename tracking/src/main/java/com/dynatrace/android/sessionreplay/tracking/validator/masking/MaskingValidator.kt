/*
 * Decides whether a View is masked. It passes when any one entry passes, trying them in list order
 * and stopping at the first match: the client configuration rules, the secured-view check, the tag
 * rule and, only when React Native masking is enabled, the React Native rule.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.validator.CompoundValidation
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.MaskTagRule
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.ReactNativeMaskTagRule
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.SecuredViewValidator

class MaskingValidator(
    config: TrackingConfigurationHolder,
    securedViewValidator: SecuredViewValidator
) : CompoundValidation<View>(
    anyOf = listOfNotNull(
        ClientMaskingValidator(config), // native masking
        securedViewValidator,           // secured views
        MaskTagRule(),                 // data-dtrum-mask attribute masking
        if (config.isReactNativeMaskingEnabled) ReactNativeMaskTagRule() else null,  // react native
    )
)
