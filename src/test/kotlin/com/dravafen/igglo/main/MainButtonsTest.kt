/*
 * One test: registers an email profile on the stub server and marks onboarding as shown, so that
 * launch lands on the main screen. It then taps the messages button and checks the thread list and
 * its title, goes back to MainActivity, and taps the notifications button to check that screen and
 * its title. The back step is needed because the second button exists only on the main screen.
 */
package com.dravafen.igglo.main

import app.extensions.PrefsManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.MessageThreadListActivity
import com.dravafen.igglo.activity.NotificationsActivity
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.model.Profile
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainButtonsTest {
    @Test
    fun messagesAndNotificationsOpenFromTheirButtons() {
        IggloServer.start()
        val driver = AppDriver()
        // blockingGet makes the account exist and be logged in before the app launches.
        ProfileManager.registerAnonymous(
            Profile(name = "Main Buttons", email = "main.buttons@example.fi", terms_accepted = true,
                federation_type = LoginFederationType.EMAIL, federation_data = FederationData(password = "secret123"))
        ).blockingGet()
        // Setting this preference skips the onboarding pages, so launch goes straight to
        // MainActivity.
        PrefsManager.putBoolean("com.dravafen.igglo.activity.OnboardingActivity.ONBOARDING_SHOWN", true)
        driver.launch()
        driver.settle(4.0)

        driver.tap("main_messages_button")
        assertTrue(driver.current is MessageThreadListActivity)
        assertTrue(driver.texts().contains(driver.current.getString(R.string.message_list_view_title)))
        driver.back()
        assertTrue(driver.current is MainActivity)

        driver.tap("main_notifications_button")
        assertTrue(driver.current is NotificationsActivity)
        assertTrue(driver.texts().contains(driver.current.getString(R.string.notifications_title)))
    }
}
