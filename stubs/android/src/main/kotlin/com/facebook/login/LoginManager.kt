// Stand-in for the Facebook SDK's LoginManager and LoginResult (facebook-android-sdk), which can't
// be had here.
package com.facebook.login

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile

/** The result of a sign-in: the token and which of the asked permissions it has. */
class LoginResult(
    val accessToken: AccessToken,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>
)

/**
 * Facebook sign-in. There is no Facebook app here: it signs in as that app does once the person
 * accepts, with the token a test has set (AccessToken.setCurrentAccessToken), or else with a new
 * token for a stand-in person, whose public profile becomes the current Profile. An expired token
 * gets an error; a test that sets [cancels] has the person cancel. The outcome is reported on the main thread to the callback registered with
 * registerCallback.
 */
class LoginManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var callbackManager: CallbackManagerImpl? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        val manager = callbackManager as? CallbackManagerImpl
            ?: throw FacebookException("Unexpected CallbackManager, please use the provided Factory.")
        manager.loginCallback = callback
        this.callbackManager = manager
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        val asked = permissions.toSet()
        handler.post {
            val callback = callbackManager?.loginCallback ?: return@post
            if (!fragment.isAdded) return@post
            if (cancels) return@post callback.onCancel()
            val token = AccessToken.getCurrentAccessToken() ?: standInPerson(asked)
            if (token.isExpired) {
                callback.onError(FacebookException("Facebook sign-in is not available on this device"))
            } else {
                callback.onSuccess(LoginResult(token, asked intersect token.permissions, asked - token.permissions))
            }
        }
    }

    /** A person who accepts the sign-in: a token with the asked permissions and a public profile. */
    private fun standInPerson(asked: Set<String>): AccessToken {
        val id = "fb-" + java.util.UUID.randomUUID()
        Profile.setCurrentProfile(Profile(id, "Facebook", null, "Tester", "Facebook Tester", null))
        return AccessToken("token-$id", "igglo", id, asked).also { AccessToken.setCurrentAccessToken(it) }
    }

    companion object {
        private val shared by lazy { LoginManager() }

        /** Set by a test: the person cancels the sign-in. */
        @JvmStatic
        var cancels = false

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
