/*
 * The main screen's pager is checked for a user with no account. After stepping through the
 * onboarding pages, the map page must be shown with the add-circle overlay attached. Tapping the
 * profile switch must show the login page, remove the overlay and store 2 in the overlay
 * preference. A second tap returns to the map. shownPage finds the page by its RESUMED state.
 */
package com.dravafen.igglo.main

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.extensions.PrefsManager
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.fragment.LoginFragment
import com.dravafen.igglo.fragment.MapViewFragment
import com.dravafen.igglo.view.OnboardingOverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

/** The shown page of the main screen's pager (the pager resumes only its current page). */
fun MainActivity.shownPage(): Fragment? =
    supportFragmentManager.fragments.singleOrNull { it.lifecycle.currentState == Lifecycle.State.RESUMED }

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainScreenTest {
    @Test
    fun appOpensMainScreen() {
        IggloServer.start()
        val driver = AppDriver().launch()
        driver.settle(4.0)
        // Three Next taps and Get started pass the onboarding pages when no preference marks them
        // as shown.
        driver.run("tap:Next; tap:Next; tap:Next; tap:Get started")

        val main = driver.current as MainActivity
        // singleOrNull gives null when no fragment or several are resumed, so this check also
        // fails if the pager resumes more than one page.
        assertTrue(main.shownPage() is MapViewFragment)
        // The add-circle hint covers the map page until a first touch
        assertNotNull(main.window.decorView.findViewWithTag<View>("onboarding.overlay"))

        driver.settle(4.0)
        driver.tap("main_map_profile_switch")
        assertTrue(main.shownPage() is LoginFragment)
        assertTrue(driver.texts().contains(main.getString(R.string.login_view_text)))
        assertNull(main.window.decorView.findViewWithTag<View>("onboarding.overlay"))
        // The overlay preference must read 2 after the switch; the default of 0 would mean nothing
        // was stored.
        assertEquals(2, PrefsManager.getInt(OnboardingOverlayView.ADD_CIRCLE_OVERLAY_PREF, 0))

        driver.tap("main_map_profile_switch")
        assertTrue(main.shownPage() is MapViewFragment)
    }
}
