// Stand-in for the Facebook SDK's AccessToken (facebook-android-sdk), which can't be had here.
package com.facebook

import java.util.Date

/**
 * A Facebook sign-in. There is no Facebook app or service here: the sign-in is one a test sets
 * with setCurrentAccessToken, or the one LoginManager makes for a stand-in person.
 */
class AccessToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    val permissions: Set<String> = emptySet(),
    val expires: Date = Date(Long.MAX_VALUE)
) {
    val isExpired: Boolean get() = Date().after(expires)

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}
