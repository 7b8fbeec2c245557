// Stand-in for the Facebook SDK's CallbackManager and FacebookCallback (facebook-android-sdk),
// which can't be had here.
package com.facebook

import android.content.Intent

/** Carries sign-in outcomes from LoginManager to the callback registered for them. */
interface CallbackManager {
    /** True when the result belongs to a Facebook screen; none is started here, so always false. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    var loginCallback: FacebookCallback<com.facebook.login.LoginResult>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
