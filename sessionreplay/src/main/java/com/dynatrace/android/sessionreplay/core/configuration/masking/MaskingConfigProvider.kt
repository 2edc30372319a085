/*
 * Holds the masking configuration in a mutable property. It starts from the Safest level unless
 * the constructor is given another configuration.
 */
package com.dynatrace.android.sessionreplay.core.configuration.masking

import com.dynatrace.android.sessionreplay.tracking.configuration.MaskingConfiguration
import com.dynatrace.android.sessionreplay.tracking.configuration.MaskingConfigurationProvider

internal class MaskingConfigProvider(configuration: MaskingConfiguration = MaskingLevelConfig.Safest) :
    MaskingConfigurationProvider {
    override var configuration: MaskingConfiguration = configuration
}
