/*
 * Wraps the default SharedPreferences in a singleton with typed getters and single-value putters.
 * init must run before any other call, otherwise getPrefs throws PrefsNotInitializedException.
 * Each put opens a fresh editor and applies it, so the value is readable at once while the disk
 * write happens in the background.
 */
package app.extensions

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PrefsManager {
    private var prefs: SharedPreferences? = null

    fun getInt(id: String, defaultValue: Int): Int =
            getPrefs().getInt(id, defaultValue)

    fun getLong(id: String, defaultValue: Long): Long =
            getPrefs().getLong(id, defaultValue)

    fun getString(id: String, defaultValue: String): String =
            getPrefs().getString(id, defaultValue)!!

    fun getStringSet(id: String, defaultValue: Set<String>): Set<String> =
            getPrefs().getStringSet(id, defaultValue)!!

    fun getBoolean(id: String, defaultValue: Boolean): Boolean =
            getPrefs().getBoolean(id, defaultValue)

    fun edit(): SharedPreferences.Editor =
            getPrefs().edit()

    fun getPrefs(): SharedPreferences {
        return prefs ?: throw PrefsNotInitializedException()
    }

    fun init(context: Context) {
        // Taking the application context means the stored preferences do not hold on to the
        // component that was passed in.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Migrations read and write through this object, so they can only run after prefs has been
        // assigned.
        PrefsMigrations.applyMigrations(this)
    }

    fun remove(id: String) {
        // Removing a missing key changes nothing and does not throw.
        edit().remove(id).apply()
    }

    fun putInt(id: String, value: Int) {
        edit().putInt(id, value).apply()
    }

    fun putLong(id: String, value: Long) {
        edit().putLong(id, value).apply()
    }

    fun putString(id: String, value: String) {
        edit().putString(id, value).apply()
    }

    fun putStringSet(id: String, value: Set<String>) {
        edit().putStringSet(id, value).apply()
    }

    fun putBoolean(id: String, value: Boolean) {
        edit().putBoolean(id, value).apply()
    }
}
