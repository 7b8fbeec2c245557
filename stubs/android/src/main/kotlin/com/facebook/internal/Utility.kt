// Stand-in for the Facebook SDK's internal Utility (facebook-android-sdk), which can't be had here.
package com.facebook.internal

/** SDK helpers; data processing is restricted only when limited-data-use options were set. */
object Utility {
    @Volatile
    private var dataProcessingOptions: List<String> = emptyList()

    @JvmStatic
    fun isDataProcessingRestricted(): Boolean = dataProcessingOptions.any { it.equals("LDU", ignoreCase = true) }
}
