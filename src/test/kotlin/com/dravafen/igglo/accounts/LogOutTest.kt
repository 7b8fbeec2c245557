/*
 * Registers and logs in an email user, follows the landlord link, then logs out. It checks that
 * the token is gone, the cached profile is back to Profile.EMPTY and MainActivity shows a resumed
 * LoginFragment.
 */
package com.dravafen.igglo.accounts

import app.extensions.LoginManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.fragment.LoginFragment
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.profile.printedWhile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LogOutTest {
    @Test
    fun logOutClearsTheSessionAndShowsLogin() {
        val d = atLoginPage()
        register("logout@example.com")
        d.logIn("logout@example.com")
        // A page of the web site opens in the browser
        val opened = printedWhile { d.run("tap:Are you a landlord?") }
        // The captured output doubles as the failure message, so a miss shows everything that was
        // printed.
        assertTrue(opened, opened.contains("OPENED: https://www.rentals.example/landlords"))
        d.run("tap:logOutButton; wait:2")
        assertFalse(LoginManager.hasUserToken())
        assertEquals(Profile.EMPTY, ProfileManager.currentProfile)
        val main = d.current as MainActivity
        // Only a resumed LoginFragment counts; a paused one left in the fragment manager would not
        // pass.
        assertTrue(main.supportFragmentManager.fragments.any { it is LoginFragment && it.isResumed })
    }
}
