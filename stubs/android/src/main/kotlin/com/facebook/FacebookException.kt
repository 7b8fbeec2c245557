// Stand-in for the Facebook SDK's FacebookException (facebook-android-sdk), which can't be had here.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
