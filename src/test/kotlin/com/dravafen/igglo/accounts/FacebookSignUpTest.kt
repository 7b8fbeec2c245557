/*
 * Drives sign-up for a Facebook account that has no user yet. A current access token and profile
 * are set on the Facebook SDK, and the login screen is started over the login page. Tapping the
 * Facebook button must then land on ProfileActivity with the profile's full name already filled
 * in. The rest of the form is completed, and the profile the server saved is read back.
 */
package com.dravafen.igglo.accounts

import android.content.Intent
import android.net.Uri
import app.extensions.LoginManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.internals.LoginFederationType
import com.facebook.AccessToken
import com.facebook.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FacebookSignUpTest {
    @Test
    fun unregisteredFacebookUserSignsUpPrefilled() {
        val d = atLoginPage()
        // Both are set before LoginActivity starts, so the Facebook button finds a live SDK
        // session; the profile's id matches the token's user id.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-new", "igglo", "fb-user-2"))
        Profile.setCurrentProfile(Profile("fb-user-2", "Fiona", null, "Book", "Fiona Book", Uri.EMPTY))
        d.current.startActivityForResult(Intent(d.current, LoginActivity::class.java), 1)
        d.run("wait:1; tap:facebook_login_button")
        d.waitFor { d.current.javaClass.simpleName == "ProfileActivity" }
        assertEquals("ProfileActivity", d.current.javaClass.simpleName)
        assertTrue(d.texts().contains("Fiona Book"))
        d.run("tap:next_screen_button; tap:gender_selection; tap:Female; tap:birthday_field; tap:OK; " +
            "type:email_field=fiona@example.com; wait:2; tap:accept_terms_check_box; tap:next_screen_button; wait:2; tap:OK; wait:2")
        assertTrue(LoginManager.hasUserToken())
        val saved = RestClient.api.getProfile().blockingGet()
        assertEquals("Fiona Book", saved.name)
        assertEquals(LoginFederationType.FACEBOOK, saved.federation_type)
    }
}
