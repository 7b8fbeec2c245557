/*
 * Registers an account with a Facebook token and sets the SDK's current access token to that same
 * token. The Facebook button must then log straight into that account, ending on MainActivity with
 * a stored token and that account's profile.
 */
package com.dravafen.igglo.accounts

import android.content.Intent
import app.extensions.LoginManager
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.LoginActivity
import com.facebook.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FacebookLoginTest {
    @Test
    fun registeredFacebookUserIsLoggedIn() {
        val d = atLoginPage()
        register("fb-known@example.com", facebookToken = "fb-token-known")
        // The token string must match the one given to register, otherwise a different account
        // would be looked up.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-known", "igglo", "fb-user-1"))
        // Started directly from the current activity; the request code is never read.
        d.current.startActivityForResult(Intent(d.current, LoginActivity::class.java), 1)
        d.run("wait:1; tap:facebook_login_button; wait:3")
        assertEquals("MainActivity", d.current.javaClass.simpleName)
        assertTrue(LoginManager.hasUserToken())
        // The email comes from the registered account, so a login into any other account fails
        // here.
        assertEquals("fb-known@example.com", app.extensions.ProfileManager.currentProfile.email)
    }
}
