// Stand-in for the Facebook SDK's FacebookSdk settings (facebook-android-sdk), which can't be had
// here.
package com.facebook

/** SDK-wide settings. No Facebook app is configured here, so automatic event logging is off. */
object FacebookSdk {
    @Volatile
    private var autoLogAppEventsEnabled = false

    @JvmStatic
    fun getAutoLogAppEventsEnabled(): Boolean = autoLogAppEventsEnabled
}
