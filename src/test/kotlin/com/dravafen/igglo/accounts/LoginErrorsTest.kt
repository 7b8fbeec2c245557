/*
 * A wrong password must keep the user on LoginWithEmailActivity with the failure text shown and no
 * token stored. Clearing the password field must then hide that text and disable the login button.
 */
package com.dravafen.igglo.accounts

import android.view.View
import app.extensions.LoginManager
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginErrorsTest {
    @Test
    fun wrongPasswordShowsErrorAndEmptyFieldKeepsButtonOff() {
        val d = atLoginPage()
        register("wrongpw@example.com")
        d.logIn("wrongpw@example.com", "not-the-password")
        assertEquals("LoginWithEmailActivity", d.current.javaClass.simpleName)
        assertTrue(d.shows(R.id.login_failed_text))
        assertFalse(LoginManager.hasUserToken())

        // Typing an empty value clears the password field; that is the case in which the error
        // must disappear and the button switch off.
        d.run("type:password_field=")
        assertFalse(d.shows(R.id.login_failed_text))
        assertFalse(d.current.findViewById<View>(R.id.login_button).isEnabled)
    }
}
