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

/** The result of a sign-in: the token and which of the asked permissions it has. */
class LoginResult(
    val accessToken: AccessToken,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>
)

/**
 * Facebook sign-in. There is no Facebook app here, so a sign-in succeeds only with the token a
 * test has set (AccessToken.setCurrentAccessToken); otherwise the callback gets an error. The
 * outcome is reported on the main thread to the callback registered with registerCallback.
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
            val token = AccessToken.getCurrentAccessToken()
            if (token == null || token.isExpired) {
                callback.onError(FacebookException("Facebook sign-in is not available on this device"))
            } else {
                callback.onSuccess(LoginResult(token, asked intersect token.permissions, asked - token.permissions))
            }
        }
    }

    companion object {
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
