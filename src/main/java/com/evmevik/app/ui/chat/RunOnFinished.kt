/*
 * Invokes onFinished once on the calling coroutine, without suspending or switching threads.
 */
package com.evmevik.app.ui.chat

internal suspend fun runOnFinished(onFinished: () -> Unit) { onFinished() }
