/*
 * Runs two server-side refusals in one session. First, the account is deleted behind the app's
 * back, which must log the app out with the forced-logout dialog. Then a request without the
 * version header must make the app show the version-too-old message.
 */
package com.dravafen.igglo.accounts

import app.extensions.ErrorMappingCallAdapterFactory
import app.extensions.LoginManager
import app.extensions.RestClient
import app.extensions.UserApi
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BaseActivityDialogsTest {
    @Test
    fun rejectedTokenLogsOutAndOldProtocolSaysTooOld() {
        val d = atLoginPage()
        register("gone@example.com")
        d.logIn("gone@example.com")
        // The account goes away on the server; the app's token is rejected when next checked
        RestClient.api.deleteUser().blockingGet()
        // Without this flag, the deleted account's token might not be checked again during the
        // test.
        LoginManager.setTokenValidationNeeded(true)
        // Moving to messages and back gives the app the screen changes during which the check and
        // its dialog can appear.
        d.run("tap:main_messages_button; wait:2; back; wait:1")
        assertTrue(d.texts().contains(d.current.getString(R.string.generic_server_forced_logout_dialog_title)))
        assertFalse(LoginManager.hasUserToken())
        // Closes the dialog so that the later tap reaches the login page.
        d.run("tap:OK")

        // A request the server refuses as an old protocol (sent without the app's version header)
        val old = Retrofit.Builder().baseUrl(d.current.getString(R.string.api_server_base_url))
            .addConverterFactory(MoshiConverterFactory.create(RestClient.moshiConverter))
            .addCallAdapterFactory(ErrorMappingCallAdapterFactory).build().create(UserApi::class.java)
        // The refusal is expected, so its exception is dropped. The client uses the app's
        // converter and error-mapping adapter, so only its effect on the app is asserted.
        runCatching { old.userExists("gone@example.com").blockingGet() }
        // Opens a screen on which the too-old message can show.
        d.run("tap:already_have_account_button; wait:1")
        assertTrue(d.texts().contains(d.current.getString(R.string.generic_application_version_too_old)))
    }
}
