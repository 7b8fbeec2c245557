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
        val driver = AppDriver().launch()
        driver.settle(4.0)
        assertEquals("OnboardingActivity", driver.current.javaClass.simpleName)
        val app = driver.current
        assertTrue(driver.texts().contains(app.getString(R.string.onboarding_1_title)))
        assertTrue(driver.texts().contains(app.getString(R.string.onboarding_next_button)))
    }
}
