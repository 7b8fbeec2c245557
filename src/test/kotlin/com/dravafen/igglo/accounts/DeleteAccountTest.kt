/*
 * Deletes a freshly logged-in account through the confirmation dialog. It then checks the app's
 * state and the server's: no token is kept, the profile page is back to its logged-out form, and
 * the same email and password can no longer log in.
 */
package com.dravafen.igglo.accounts

import app.extensions.LoginManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.internals.LoginRequest
import com.dravafen.igglo.internals.NotRegisteredException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeleteAccountTest {
    @Test
    fun deletesTheAccountAndLogsOut() {
        val d = atLoginPage()
        register("delete@example.com")
        d.logIn("delete@example.com")
        d.run("tap:openDialogButton; wait:1")
        assertTrue(d.texts().contains(d.current.getString(R.string.delete_account_confirmation_dialog_title)))
        d.run("tap:${d.current.getString(R.string.delete_account_confirmation_dialog_confirm_button)}; wait:2")
        assertFalse(LoginManager.hasUserToken())
        // Only the logged-out login page has this button, so the user is no longer shown as logged
        // in.
        assertTrue(d.shows(R.id.create_account_button))
        // The anonymous API is used because the app no longer holds a token.
        val login = RestClient.anonApi.login(LoginRequest("delete@example.com", LoginFederationType.EMAIL, FederationData(null, PASSWORD)))
        // A successful login maps to false, and any error other than NotRegisteredException also
        // maps to false. The assertion therefore holds only if the server reports the account as
        // gone.
        assertTrue(login.map { false }.onErrorReturn { it is NotRegisteredException }.blockingGet())
    }
}
