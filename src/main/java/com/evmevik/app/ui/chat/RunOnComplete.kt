/*
 * Passes result straight to onComplete once; the body itself never suspends.
 */
package com.evmevik.app.ui.chat

internal suspend fun runOnComplete(onComplete: (String) -> Unit, result: String) { onComplete(result) }
