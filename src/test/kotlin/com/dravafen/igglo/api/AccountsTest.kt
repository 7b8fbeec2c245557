/*
 * Runs one account through its API lifecycle without the UI. It signs up with an adult birth date,
 * then covers validation, user-existence and password-reset checks, logout, and a failed and a
 * successful login. Session supplies random emails and unwraps blocking errors, so each expected
 * failure is checked by its exception type. Deletion through fetchRegistrationStatus is refused
 * while a deposit is in force and accepted after it is cancelled. The app then drops its token,
 * and the email no longer logs in.
 */
package com.dravafen.igglo.api

import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.internals.UserRemovalNotPermittedException
import com.dravafen.igglo.internals.UserRemovalNotPermittedReason
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.UserStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Calendar

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountsTest {
    @Test
    fun registerLoginValidateResetAndDelete() {
        Session.start()
        val adult = Calendar.getInstance().apply { set(1990, 0, 1) }
        val email = Session.signUp(Profile(name = "Tess Tenant", birth_date = adult))
        assertNotNull("the token's payload names the user", LoginManager.userId)
        assertEquals(email, ProfileManager.currentProfile.email)
        assertEquals(UserStatus.UNVERIFIED, ProfileManager.currentProfile.status)
        RestClient.api.validateUser().blockingGet()
        assertTrue(RestClient.anonApi.userExists(email).blockingGet())
        // A fresh random email from Session has never been registered, so it must not exist.
        assertFalse(RestClient.anonApi.userExists(Session.email()).blockingGet())
        RestClient.anonApi.requestPasswordReset(email).blockingGet()
        // Session.error unwraps the RuntimeException wrapper, so the cast sees
        // NotRegisteredException; the reset screen's not-found message depends on the 404 code.
        val unknown = Session.error { RestClient.anonApi.requestPasswordReset(Session.email()).blockingGet() } as NotRegisteredException
        assertEquals("ResetPasswordActivity shows 'not found' on a 404", 404, unknown.response.code())

        // Logout passes through the main thread, so a plain blocking await would not finish;
        // awaitOnMain idles the main looper while polling for completion.
        Session.awaitOnMain(LoginManager.logOut())
        assertFalse(LoginManager.hasUserToken())
        assertTrue(Session.error { LoginManager.loginWithEmail(email, "wrong-password").blockingAwait() } is NotRegisteredException)
        assertFalse(LoginManager.hasUserToken())
        LoginManager.loginWithEmail(email, Session.PASSWORD).blockingAwait()
        assertEquals(email, ProfileManager.currentProfile.email)

        // A deposit in force blocks deletion; once it is cancelled the account goes, and the app logs out.
        DepositManager.startEdit()
        DepositManager.editSubject.onNext(EditableDeposit(property_address = "Mannerheimintie 12", property_rent = 1150))
        DepositManager.initDeposit().blockingGet()
        val refused = Session.error { ProfileManager.fetchRegistrationStatus().blockingGet() }
        assertEquals(listOf(UserRemovalNotPermittedReason.DEPOSIT), (refused as UserRemovalNotPermittedException).reasons)
        DepositManager.cancelDeposit().blockingAwait()
        ProfileManager.fetchRegistrationStatus().blockingGet()
        // Nothing returns when the logout that follows deletion finishes, so the token is polled
        // for up to five seconds until it is gone.
        Session.until({ LoginManager.hasUserToken() }) { !it }
        assertFalse(LoginManager.hasUserToken())
        assertTrue(Session.error { LoginManager.loginWithEmail(email, Session.PASSWORD).blockingAwait() } is NotRegisteredException)
    }
}
