/*
 * Walks the whole email sign-up form in one script: email, password, name, gender, birthday and
 * terms. It then confirms the account-created dialog and checks MainActivity, the stored token and
 * the profile the server saved.
 */
package com.dravafen.igglo.accounts

import app.extensions.LoginManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Gender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignUpTest {
    @Test
    fun signsUpWithEmail() {
        val d = atLoginPage()
        d.run("tap:create_account_button; type:email_field=signup@example.com; wait:2; type:password_field=$PASSWORD; " +
            "tap:next_screen_button; type:name_field=Anna Test; tap:next_screen_button; " +
            "tap:gender_selection; tap:Male; tap:birthday_field; tap:OK; tap:accept_terms_check_box; tap:next_screen_button; wait:2")
        // The dialog title is looked up from resources, so the check follows whatever the string
        // resource holds.
        assertTrue(d.texts().contains(d.current.getString(R.string.account_created_dialog_title)))
        d.run("tap:OK; wait:2")
        assertEquals("MainActivity", d.current.javaClass.simpleName)
        assertTrue(LoginManager.hasUserToken())
        // The profile is fetched from the server, so each field checked proves what the sign-up
        // form sent.
        val saved = RestClient.api.getProfile().blockingGet()
        assertEquals("Anna Test", saved.name)
        assertEquals("signup@example.com", saved.email)
        assertEquals(Gender.MALE, saved.gender)
        assertTrue(saved.terms_accepted)
    }
}
