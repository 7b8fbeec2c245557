/*
 * One test: logs in an email profile and launches to the main screen. It then sends MainActivity
 * an intent with NEW_TASK, CLEAR_TOP and SHOW_PROFILE_VIEW naming HISTORY. The running activity
 * must receive it, show the profile page, expand the history card and scroll its ScrollView down
 * from the top.
 */
package com.dravafen.igglo.main

import android.content.Intent
import android.widget.ScrollView
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import app.profile.ProfileViewFragment
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.view.ExpandableCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ShowProfileViewTest {
    @Test
    fun showProfileViewOpensProfileAtSection() {
        IggloServer.start()
        val driver = AppDriver()
        ProfileManager.registerAnonymous(
            Profile(name = "Main Tester", email = "main.show.profile@example.fi", terms_accepted = true,
                federation_type = LoginFederationType.EMAIL, federation_data = FederationData(password = "secret123"))
        ).blockingGet()
        PrefsManager.putBoolean("com.dravafen.igglo.activity.OnboardingActivity.ONBOARDING_SHOWN", true)
        driver.launch()
        driver.settle(4.0)
        val main = driver.current as MainActivity

        // As a deep link or the deposit discount screen opens it: CLEAR_TOP onto the running screen
        main.startActivity(Intent(main, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(MainActivity.SHOW_PROFILE_VIEW, ProfileSection.HISTORY.name))
        // Time for the intent to be delivered and for the profile page to expand and scroll.
        driver.settle(2.0)

        // The same instance is still current, so CLEAR_TOP delivered the intent to the running
        // screen instead of creating a new one.
        assertEquals(main, driver.current)
        val profile = main.shownPage() as ProfileViewFragment
        // Cards are tagged with the ProfileSection value itself, not its name string.
        val card = profile.requireView().findViewWithTag<ExpandableCard>(ProfileSection.HISTORY)
        assertTrue(card.expanded)
        // A scroll offset above zero shows that the page moved toward the card instead of staying
        // at the top.
        assertTrue(profile.requireView().findViewById<ScrollView>(R.id.scrollView).scrollY > 0)
    }
}
