package com.dravafen.igglo.profile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.activity.PerformSecureAuthenticationActivity
import com.dravafen.igglo.model.YesNoUnknown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

/** The sign-in stand-ins as a person meets them: Facebook, strong identification, the confirmation mail. */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignInStandInsTest {
    @Test
    fun facebookStandInSignsUpThenIdentificationCancelsAndSucceeds() {
        // No token set: Facebook signs in a stand-in person, who is unknown here and signs up
        val d = atLoginPage()
        d.current.startActivityForResult(Intent(d.current, LoginActivity::class.java), 1)
        d.run("wait:1; tap:facebook_login_button")
        d.waitFor { d.current.javaClass.simpleName == "ProfileActivity" }
        // With no token set, the LoginManager stub makes a new person named "Facebook Tester",
        // whose name the profile page shows.
        assertTrue(d.texts().contains("Facebook Tester"))
        d.run("tap:next_screen_button; tap:gender_selection; tap:Female; tap:birthday_field; tap:OK; " +
            "type:email_field=fb-person@example.com; wait:2; tap:accept_terms_check_box; tap:next_screen_button; wait:2; tap:OK; wait:2")
        // Holding a user token shows that the sign-up finished with the user signed in.
        assertTrue(LoginManager.hasUserToken())
        d.run("tap:Rent deposit; wait:1")
        d.waitFor { d.shows(R.id.view_profile_deposit_get_button) }

        // The person leaves identification with the toolbar's back button at once, before the page has answered
        val leaveAtOnce = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The click fires on every resume of the identification page while the callback is
                // registered, so that page never gets to answer.
                if (activity is PerformSecureAuthenticationActivity) activity.findViewById<View>(R.id.back_button).performClick()
            }
            // The interface needs these callbacks; they do nothing.
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        d.current.application.registerActivityLifecycleCallbacks(leaveAtOnce)
        d.run("tap:view_profile_deposit_get_button; wait:1; tap:Check eligibility; wait:2")
        assertEquals("MainActivity", d.current.javaClass.simpleName)
        // Because the attempt was left, the server must not have marked the profile as identified.
        assertNotEquals(YesNoUnknown.YES, RestClient.api.getProfile().blockingGet().securely_authenticated)

        // The next time the identification page answers: success, and the deposit editor opens
        d.current.application.unregisterActivityLifecycleCallbacks(leaveAtOnce)
        d.run("tap:view_profile_deposit_get_button; wait:1; tap:Check eligibility; wait:2")
        d.waitFor { d.current.javaClass.simpleName == "EditDepositActivity" }
        assertEquals(YesNoUnknown.YES, RestClient.api.getProfile().blockingGet().securely_authenticated)
        // The check covers both the server and ProfileManager's copy of the profile, so the app
        // must have reloaded it.
        assertEquals(YesNoUnknown.YES, ProfileManager.currentProfile.securely_authenticated)
        assertEquals("EditDepositActivity", d.current.javaClass.simpleName)
    }
}
