package com.dravafen.igglo.accounts

import android.view.View
import app.extensions.PrefsManager
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.model.Profile
import stubs.server.IggloServer

/** The first run up to the main screen's profile page, which shows LoginFragment while logged out. */
internal fun atLoginPage(): AppDriver {
    IggloServer.start()
    val driver = AppDriver().launch()
    driver.settle(4.0)
    driver.run("tap:Next; tap:Next; tap:Next; tap:Get started; wait:4; tap:main_map_profile_switch; wait:1")
    return driver
}

/** The app started past onboarding, with an account on the server, logged in from the profile page or not yet. */
internal fun startedWithAccount(email: String, loggedIn: Boolean = false): AppDriver {
    IggloServer.start()
    val driver = AppDriver()
    register(email)
    PrefsManager.putBoolean("com.dravafen.igglo.activity.OnboardingActivity.ONBOARDING_SHOWN", true)
    driver.launch()
    driver.settle(4.0)
    if (loggedIn) driver.run("tap:main_map_profile_switch; wait:1").also { driver.logIn(email) }
    return driver
}

/** An account made on the server as the sign-up makes it (POST users). */
internal fun register(email: String, terms: Boolean = true, facebookToken: String? = null): String =
    RestClient.anonApi.createUser(emptyMap(), Profile(
        name = "Tessa Test", email = email, terms_accepted = terms,
        federation_type = if (facebookToken != null) LoginFederationType.FACEBOOK else LoginFederationType.EMAIL,
        federation_data = FederationData(facebookToken, if (facebookToken != null) null else PASSWORD)
    )).blockingGet()

internal fun AppDriver.logIn(email: String, password: String = PASSWORD) =
    run("tap:already_have_account_button; type:email_field=$email; type:password_field=$password; tap:login_button; wait:3")

internal fun AppDriver.shows(id: Int) = current.findViewById<View>(id)?.isShown == true

internal const val PASSWORD = "secret123"

/** Waits, in real time too, for answers that come over the network on other threads. */
internal fun AppDriver.waitFor(condition: () -> Boolean) {
    repeat(50) {
        if (condition()) return
        Thread.sleep(100)
        settle(0.1)
    }
}
