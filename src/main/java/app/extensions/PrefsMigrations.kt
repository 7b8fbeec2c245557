/*
 * Brings stored preferences up to date by reading the stored version, which is 0 when absent, and
 * running each registered migration with a higher version. Migrations run in map insertion order,
 * so entries must be added in ascending version order. Each migration shares one editor with its
 * version bump, so both are applied together.
 */
package app.extensions

import android.content.SharedPreferences

object PrefsMigrations {
    // Prefs version mapped to the migration that brings the prefs up to that version.
    private val migrations: LinkedHashMap<Int, (PrefsManager, SharedPreferences.Editor) -> Unit> = linkedMapOf(
            2 to AddCircleOverlayMigration
    )

    fun applyMigrations(prefs: PrefsManager) {
        // For example, a stored version of 0 runs migration 2 and stores 2, while a stored version
        // of 2 runs nothing.
        val currentIggloPrefsVersion = prefs.getInt("com.dravafen.igglo.internals.IggloPrefsVersions.IGGLO_PREFS_VERSION_KEY", 0)
        migrations
                .filterKeys { it > currentIggloPrefsVersion }
                .forEach({ (version, down) ->
                    val editor = prefs.edit()
                    down(prefs, editor)
                    editor.putInt("com.dravafen.igglo.internals.IggloPrefsVersions.IGGLO_PREFS_VERSION_KEY", version)
                    editor.apply()
                })
    }

    private object AddCircleOverlayMigration : (PrefsManager, SharedPreferences.Editor) -> Unit {
        override fun invoke(prefs: PrefsManager, editor: SharedPreferences.Editor) {
            // When the stored flag is true, the same key is overwritten with the int 1; when it is
            // false or absent, nothing is written.
            if (prefs.getBoolean("com.dravafen.view.ADD_CIRCLE_OVERLAY_SHOWN", false)) {
                editor.putInt("com.dravafen.view.ADD_CIRCLE_OVERLAY_SHOWN", 1)
            }

        }
    }
}
