package com.dravafen.igglo.accounts

import app.extensions.LoginManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.fragment.LoginFragment
import com.dravafen.igglo.model.Profile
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
        d.run("tap:logOutButton; wait:2")
        assertFalse(LoginManager.hasUserToken())
        assertEquals(Profile.EMPTY, ProfileManager.currentProfile)
        val main = d.current as MainActivity
        assertTrue(main.supportFragmentManager.fragments.any { it is LoginFragment && it.isResumed })
    }
}
