package com.dynatrace.android.sessionreplay.core.manager

import android.content.Context
import com.dynatrace.android.sessionreplay.core.manager.model.DeviceResolution

internal interface DeviceResolutionProvider {
    fun getDeviceResolution(context: Context): DeviceResolution
}

/**
 * The screen size in pixels, from the display metrics of the context.
 */
internal class DeviceResolutionProviderImpl : DeviceResolutionProvider {
    override fun getDeviceResolution(context: Context): DeviceResolution {
        val metrics = context.resources.displayMetrics
        return DeviceResolution(height = metrics.heightPixels, width = metrics.widthPixels)
    }
}
