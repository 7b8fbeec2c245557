/*
 * Starts sign-up with an email that is already registered and expects the taken-email view and a
 * disabled next button, even after a password is typed.
 */
package com.dravafen.igglo.accounts

import android.view.View
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignUpTakenEmailTest {
    @Test
    fun takenEmailIsRefused() {
        val d = atLoginPage()
        register("taken@example.com")
        // The wait lets the email check answer before the password is entered.
        d.run("tap:create_account_button; type:email_field=taken@example.com; wait:2; type:password_field=$PASSWORD")
        assertTrue(d.shows(R.id.emailTakenView))
        assertFalse(d.current.findViewById<View>(R.id.next_screen_button).isEnabled)
    }
}
