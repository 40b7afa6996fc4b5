/*
 * Keeps one text draft per chat id in a private SharedPreferences file.
 */
package com.evmevik.app.util

import android.content.Context

object DraftStore {
    private const val PREFS_NAME = "hala_drafts"

    fun getDraft(context: Context, chatId: String): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A chat with no stored draft yields an empty string, never null.
        return prefs.getString(chatId, "") ?: ""
    }

    fun setDraft(context: Context, chatId: String, text: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Blank or whitespace-only text removes the key rather than storing it.
        if (text.isNotBlank()) {
            prefs.edit().putString(chatId, text).apply()
        } else {
            prefs.edit().remove(chatId).apply()
        }
    }
}
