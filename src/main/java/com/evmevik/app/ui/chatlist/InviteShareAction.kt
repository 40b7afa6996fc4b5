/*
 * Opens the system share chooser with a plain-text invite message and download link, started from
 * the given context.
 */
package com.evmevik.app.ui.chatlist

import android.content.Context
import android.content.Intent

internal class InviteShareAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        // ACTION_SEND with a text/plain type lets any text-sharing app receive it.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "I'm inviting you to use Hala Messaging App, click to download\n"
                    + "https://invite.example/hala"
            )
        }
        context.startActivity(Intent.createChooser(shareIntent, "Invite via"))
    }
}
