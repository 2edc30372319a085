/*
 * Calls the Compose callback classes directly and checks the action names they pass to
 * DTXAutoAction.enter. A Robolectric shadow replaces enter, so each name goes into a shared list
 * and no real action opens. The SemanticsManager configuration and that list are both static, so
 * tearDown resets them after every test. Otherwise one test's semantics and recorded names would
 * leak into the next.
 */
package com.dynatrace.android.compose

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import com.dynatrace.android.agent.DTXAutoAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Compose interactions that the rewritten code hands to the callbacks become agent user actions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ComposeUserActionsTest.ShadowAutoAction::class], instrumentedPackages = ["com.dynatrace.android.agent"])
class ComposeUserActionsTest {

    /** records the user actions the agent is asked to open */
    @Implements(DTXAutoAction::class)
    class ShadowAutoAction {
        companion object {
            val entered = mutableListOf<String>()

            @JvmStatic
            @Implementation
            fun enter(name: String): DTXAutoAction? {
                entered += name
                // The shadow returns no action object, so the tests check only the recorded name.
                return null
            }
        }
    }

    @After
    fun tearDown() {
        SemanticsManager.setConfiguration(null)
        ShadowAutoAction.entered.clear()
    }

    @Test
    fun toggleAndSliderAreUserActionsNamedFromSemanticsUnlessPrivate() {
        SemanticsManager.setConfiguration(SemanticsConfiguration().apply {
            set(SemanticsProperties.ContentDescription, listOf("Wifi"))
        })
        var toggled: Boolean? = null
        // The toggle wrapper must still pass the new value to the wrapped lambda, which the first
        // assertion checks.
        ToggleableComposeCallback_1_7({ toggled = it }, false)(true)
        // The slider is built with a null wrapped function and the name "Slider". The expected
        // list shows it reporting that name, while the toggle takes Wifi from the configured
        // semantics.
        SliderComposeCallback(null, "Slider", false)()

        assertEquals(true, toggled)
        assertEquals(listOf("Touch on Wifi", "Touch on Slider"), ShadowAutoAction.entered)
    }

    @Test
    fun aPagerSettlingOnAnotherPageIsAPageSelection() {
        // Three pages, starting on index 1.
        val state = PagerState(currentPage = 1) { 3 }
        PagerComposeCallback.onPagerComposed(state, "horizontal", true)
        // Settling on the page already current records nothing. Settling on index 2 records
        // exactly one swipe, and the index appears as is in the name.
        PagerComposeCallback.onPageSettled(state, 1)
        PagerComposeCallback.onPageSettled(state, 2)

        assertEquals(listOf("Swipe to page 2 (horizontal)"), ShadowAutoAction.entered)
    }
}
