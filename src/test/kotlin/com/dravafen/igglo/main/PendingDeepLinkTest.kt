/*
 * One test: a tenant-profile link is stored as pending before any screen exists, and then an email
 * profile is registered and logged in. Launching with onboarding marked as shown must then land on
 * MainActivity with the handler holding no link, which means the main screen took it. The order
 * matters: the link has to be pending before the login and before launch, which is the case the
 * test covers.
 */
package com.dravafen.igglo.main

import app.extensions.PendingDeepLinkHandler
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.IggloDeepLink
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.model.Profile
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PendingDeepLinkTest {
    @Test
    fun linkOpenedWhileLoggedOutIsHandledByMainScreenAfterLogin() {
        IggloServer.start()
        val driver = AppDriver()
        // A link opened while logged out waits for the login (DeepLinkHelper keeps it); the login
        // finishes before the main screen is made, as when a link's login screen starts it
        PendingDeepLinkHandler.setPendingDeepLink(IggloDeepLink(linkType = "tenant_profile", fragment = "history"))
        ProfileManager.registerAnonymous(
            Profile(name = "Main Pending", email = "main.pending.link@example.fi", terms_accepted = true,
                federation_type = LoginFederationType.EMAIL, federation_data = FederationData(password = "secret123"))
        ).blockingGet()
        PrefsManager.putBoolean("com.dravafen.igglo.activity.OnboardingActivity.ONBOARDING_SHOWN", true)
        driver.launch()
        driver.settle(4.0)

        assertTrue(driver.current is MainActivity)
        // An empty handler shows that the pending link was taken after launch rather than left
        // waiting.
        assertFalse(PendingDeepLinkHandler.hasLink())
    }
}
