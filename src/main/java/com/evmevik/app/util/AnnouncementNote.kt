/*
 * Holds the text of one support note and records, in "hala_prefs", whether the user has dismissed
 * it.
 */
package com.evmevik.app.util

import android.content.Context

object AnnouncementNote {
    /**
     * Dismissal stores this ID, not a flag, so a note with a new NOTE_ID shows again without
     * clearing old data.
     */
    const val NOTE_ID = "note_2026_08_21"
    const val NOTE_TITLE = "Hala Support"
    /**
     * The body is split so SUPPORT_EMAIL can be shown between the two parts. The \n\n sequences
     * are paragraph breaks.
     */
    const val NOTE_BODY_BEFORE_EMAIL =
        "Please bear with us as we continue updating Hala Messenger with new features to meet international standards.\n\nFor any technical issues, questions or feedback, please contact Hala Support at the email address below.\n\nHala Support"
    const val SUPPORT_EMAIL = "contact@support.example"
    const val SUPPORT_WEBSITE = "https://www.maker.example/app"
    const val NOTE_BODY_AFTER_EMAIL =
        "Kindly help us spread the word by sharing Hala Messenger with your friends and relatives and inviting them to join the Hala Messenger community.\n\nThank you for your support"

    fun isDismissed(context: Context): Boolean {
        val prefs = context.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
        // With a null default, both a never-dismissed note and an older note's ID compare unequal,
        // so the note counts as not dismissed.
        val dismissedId = prefs.getString("dismissed_note_id", null)
        return dismissedId == NOTE_ID
    }

    fun dismiss(context: Context) {
        val prefs = context.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("dismissed_note_id", NOTE_ID).apply()
    }
}
