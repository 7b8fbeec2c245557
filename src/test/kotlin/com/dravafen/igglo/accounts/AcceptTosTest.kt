/*
 * Logs in with an account stored with terms_accepted false, so the updated-terms confirmation must
 * appear; ticking the box and accepting must store acceptance on the server and close the prompt.
 */
package com.dravafen.igglo.accounts

import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AcceptTosTest {
    @Test
    fun profileWithoutAcceptedTermsAsksForThem() {
        val d = atLoginPage()
        // Registered only after atLoginPage, which has already started the server.
        register("tos@example.com", terms = false)
        d.logIn("tos@example.com")
        val title = d.current.getString(R.string.confirm_updated_terms_of_service_title)
        assertTrue(d.texts().contains(title))
        d.run("tap:I accept the terms of service; tap:${d.current.getString(R.string.confirm_updated_terms_of_service_accept_button)}; wait:2")
        // Read back from the server rather than the screen, so a prompt that only closes without
        // saving fails here.
        assertTrue(RestClient.api.getProfile().blockingGet().terms_accepted)
        assertFalse(d.texts().contains(title))
    }
}
