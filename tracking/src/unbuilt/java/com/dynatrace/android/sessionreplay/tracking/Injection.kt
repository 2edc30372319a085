/*
 * Wires the session replay tracking components as one process-wide singleton, creating each on
 * first access through Kotlin's lazy delegate, which by default synchronizes that first build. The
 * dependencies form a chain: screenshotHandler pulls in the pixel-copy and UI handlers, whose
 * non-Compose variants share one screenshotValidator, maskingHandler and occlusionHandler, and
 * those all reach maskingValidator. maskingValidator reads the provider stored by init(), so
 * init() must run before anything on that chain is first touched.
 */
package com.dynatrace.android.sessionreplay.tracking

import com.dynatrace.android.sessionreplay.tracking.configuration.MaskingConfigurationProvider
import com.dynatrace.android.sessionreplay.tracking.helpers.MaskingHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.PixelCopyComposeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.PixelCopyScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.UIComposeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.helpers.UIScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.ObserverHolder
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.SecuredViewValidator
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.ScreenshotValidator

object Injection {

    val observerHolder: ObserverHolder by lazy {
        ObserverHolder(null)
    }

    val uiState: UIState by lazy {
        UIState()
    }

    val securedViewValidator: SecuredViewValidator by lazy {
        SecuredViewValidator()
    }

    // Requires init() to have been called before first access.
    val maskingValidator: MaskingValidator by lazy {
        // If init() has not run, the !! throws NullPointerException; lazy does not cache that
        // failure, so a later access after init() tries again. Once built, the validator keeps the
        // first provider even if init() is called again.
        MaskingValidator(maskingConfigProvider!!, securedViewValidator)
    }

    val occlusionHandler: OcclusionHandler by lazy {
        OcclusionHandler()
    }

    private val screenshotValidator: ScreenshotValidator by lazy {
        ScreenshotValidator(maskingValidator, occlusionHandler)
    }

    private val maskingHandler: MaskingHandler by lazy {
        MaskingHandler(maskingValidator, occlusionHandler)
    }

    private val uiScreenshotHandler: UIScreenshotHandler by lazy {
        UIScreenshotHandler(screenshotValidator, maskingHandler, occlusionHandler)
    }

    private val uiComposeScreenshotHandler: UIComposeScreenshotHandler by lazy {
        UIComposeScreenshotHandler()
    }

    private val pixelCopyScreenshotHandler: PixelCopyScreenshotHandler by lazy {
        PixelCopyScreenshotHandler(screenshotValidator, maskingHandler, occlusionHandler)
    }

    private val pixelCopyComposeScreenshotHandler: PixelCopyComposeScreenshotHandler by lazy {
        PixelCopyComposeScreenshotHandler()
    }

    /**
     * The two Compose handlers take no dependencies, but building this still forces the masking
     * chain through the pixel-copy and UI handlers.
     */
    val screenshotHandler: ScreenshotHandler by lazy {
        ScreenshotHandler(
            pixelCopyScreenshotHandler,
            pixelCopyComposeScreenshotHandler,
            uiScreenshotHandler,
            uiComposeScreenshotHandler
        )
    }

    private var maskingConfigProvider: MaskingConfigurationProvider? = null

    /**
     * Only replaces the stored provider; instances already created by the lazy properties are not
     * rebuilt.
     */
    fun init(maskingConfigurationProvider: MaskingConfigurationProvider) {
        Injection.maskingConfigProvider = maskingConfigurationProvider
    }
}
