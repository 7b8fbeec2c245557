/*
 * Registers an email user and logs in through the UI. It expects a stored token, a resumed
 * ProfileViewFragment inside MainActivity, and a cached profile carrying the login email.
 */
package com.dravafen.igglo.accounts

import app.extensions.LoginManager
import app.profile.ProfileViewFragment
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginTest {
    @Test
    fun logsInWithEmailAndShowsProfile() {
        val d = atLoginPage()
        register("login@example.com")
        d.logIn("login@example.com")
        // The cast throws ClassCastException if login ended on any other activity.
        val main = d.current as MainActivity
        assertTrue(LoginManager.hasUserToken())
        assertTrue(main.supportFragmentManager.fragments.any { it is ProfileViewFragment && it.isResumed })
        assertEquals("login@example.com", app.extensions.ProfileManager.currentProfile.email)
    }
}
