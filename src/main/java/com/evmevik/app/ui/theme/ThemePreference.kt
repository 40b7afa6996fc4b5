/*
 * Stores the chosen ThemeMode by its enum name in the private "hala_prefs" file, which other
 * settings share under other keys.
 */
package com.evmevik.app.ui.theme

import android.content.Context

object ThemePreference {
    private const val PREFS_NAME = "hala_prefs"
    private const val KEY_THEME_MODE = "theme_mode"

    fun getThemeMode(context: Context): ThemeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val mode = prefs.getString(KEY_THEME_MODE, ThemeMode.DARK.name)
        // A missing key and any unknown string both map to DARK instead of throwing, as valueOf
        // would.
        return when (mode) {
            ThemeMode.LIGHT.name -> ThemeMode.LIGHT
            ThemeMode.SYSTEM.name -> ThemeMode.SYSTEM
            else -> ThemeMode.DARK
        }
    }

    /**
     * apply() updates memory at once and writes to disk later.
     */
    fun setThemeMode(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, mode.name)
            .apply()
    }
}
