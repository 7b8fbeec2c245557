package com.dravafen.igglo.api

import android.os.Looper
import app.extensions.LoginManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.model.Profile
import org.robolectric.Shadows.shadowOf
import io.reactivex.Completable
import java.util.UUID

/** The app as installed, against the server stand-in; accounts made as the sign-up screen makes them. */
object Session {
    const val PASSWORD = "secret-pass-1"

    fun start() {
        stubs.server.IggloServer.start()
        AppDriver.installedApp()
    }

    fun email() = "u-${UUID.randomUUID()}@example.com"

    /** Registers an email user as ProfileActivity does, then logs in; returns the email. */
    fun signUp(profile: Profile = Profile(name = "Tess Tenant")): String {
        val email = email()
        ProfileManager.registerAnonymous(profile.copy(email = email, federation_type = LoginFederationType.EMAIL,
            federation_data = FederationData(null, PASSWORD))).blockingGet()
        LoginManager.loginWithEmail(email, PASSWORD).blockingAwait()
        idle()
        return email
    }

    /** The error a blocking call ends with (blockingGet wraps checked exceptions, such as ApiException). */
    fun error(call: () -> Any?): Throwable? = runCatching { call() }.exceptionOrNull()
        ?.let { if (it.javaClass == RuntimeException::class.java && it.cause != null) it.cause else it }

    /** Runs what the main thread has queued (login side effects observed on it). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Awaits a call whose work passes through the main thread (Firebase's token task on logout). */
    fun awaitOnMain(call: Completable) {
        val observer = call.test()
        until({ observer.isTerminated }) { it }
        observer.assertComplete()
    }

    /** Waits for a fire-and-forget request to show its effect. */
    fun <T> until(read: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            val v = read()
            if (done(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(50)
            idle()
        }
    }
}
