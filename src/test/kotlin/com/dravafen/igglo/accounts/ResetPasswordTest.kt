/*
 * Uses the forgot-password screen twice: an unregistered email must show the inline not-found
 * view, and the registered one must show the confirmation header text.
 */
package com.dravafen.igglo.accounts

import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResetPasswordTest {
    @Test
    fun unknownEmailShowsInlineErrorKnownOneTheDialog() {
        val d = atLoginPage()
        register("reset@example.com")
        d.run("tap:already_have_account_button; tap:forgot_password_button; type:input_email=nobody@example.com; tap:button_send; wait:2")
        assertTrue(d.shows(R.id.reset_password_email_does_not_exist))

        // The screen stays open; typing replaces the unknown email before the second send, and the
        // wait covers the response.
        d.run("type:input_email=reset@example.com; tap:button_send; wait:2")
        assertTrue(d.texts().contains(d.current.getString(R.string.reset_password_confirmation_header)))
    }
}
