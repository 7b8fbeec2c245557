/*
 * Drives a first launch without starting the server, taps the splash, and checks that onboarding's
 * first page is showing and that it was entered exactly once.
 */
package com.dravafen.igglo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    @Test
    fun firstRunReachesOnboarding() {
        val screens = ArrayList<String>()
        // The callback keeps every line the driver reports, so the screens it entered can be
        // counted at the end.
        val driver = AppDriver { screens += it }.launch()
        driver.settle(1.0)
        // A tap on the splash (a finger's down and up) opens onboarding once
        driver.tap("splashVideoView")
        driver.settle(2.5)
        assertEquals("OnboardingActivity", driver.current.javaClass.simpleName)
        val app = driver.current
        assertTrue(driver.texts().contains(app.getString(R.string.onboarding_1_title)))
        assertTrue(driver.texts().contains(app.getString(R.string.onboarding_next_button)))
        // Exactly one entry fails the test if the tap's down and up each started
        // OnboardingActivity.
        assertEquals(1, screens.count { it == "SCREEN: OnboardingActivity" })
    }
}
