// Stand-in for the Facebook SDK's Profile (facebook-android-sdk), which can't be had here.
package com.facebook

import android.net.Uri

/**
 * The signed-in Facebook user's public profile. There is no Facebook service here: the profile is
 * one a test sets with setCurrentProfile, beside the token it sets on AccessToken, or the stand-in
 * person's that LoginManager sets; the Graph API's "me" request answers from it.
 */
class Profile(
    val id: String?,
    val firstName: String?,
    val middleName: String?,
    val lastName: String?,
    val name: String?,
    val linkUri: Uri?,
    val pictureUri: Uri? = null
) {
    companion object {
        private var current: Profile? = null

        @JvmStatic
        fun getCurrentProfile(): Profile? = current

        @JvmStatic
        fun setCurrentProfile(profile: Profile?) {
            current = profile
        }
    }
}
