/*
 * Wraps android.util.Log so that debug output passes one flag, while warnings and errors also go
 * to Crashlytics as a log line and, in the throwable variants, as a recorded exception. Debug and
 * info return Log's int result; the others return nothing.
 */
package com.dravafen.igglo.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Logging helper functions.
 */
object LogUtil {

    /**
     * Checked only by the two debug methods; when false they skip logging and return 0.
     */
    private val DEBUG_ENABLED = true

    @Suppress("unused")
    fun debug(tag: String, msg: String): Int {
        return if (DEBUG_ENABLED) {
            Log.d(tag, msg)
        } else {
            0
        }
    }

    fun debugWithThrowable(tag: String, msg: String, tr: Throwable): Int {
        return if (DEBUG_ENABLED) {
            Log.d(tag, msg, tr)
        } else {
            0
        }
    }

    fun info(tag: String, msg: String): Int {
        return Log.i(tag, msg)
    }

    fun warning(tag: String, msg: String) {
        // Crashlytics gets tag and message joined by a space, e.g. "Map" and "ready" give "Map
        // ready".
        FirebaseCrashlytics.getInstance().log("$tag $msg")
        Log.w(tag, msg)
    }

    @Suppress("unused")
    fun warningWithThrowable(tag: String, msg: String, tr: Throwable) {
        FirebaseCrashlytics.getInstance().log("$tag $msg")
        FirebaseCrashlytics.getInstance().recordException(tr)
        Log.w(tag, msg, tr)
    }

    @Suppress("unused")
    fun error(tag: String, msg: String) {
        FirebaseCrashlytics.getInstance().log("$tag $msg")
        Log.e(tag, msg)
    }

    fun errorWithThrowable(tag: String, msg: String, tr: Throwable) {
        FirebaseCrashlytics.getInstance().log("$tag $msg")
        FirebaseCrashlytics.getInstance().recordException(tr)
        Log.e(tag, msg, tr)
    }

}
