/*
 * Refreshes the cached public profile for one user id ahead of its use.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.util.ProfileCache

suspend fun prefetchPublicProfile(context: Context, prefetchId: String) {
    ProfileCache.refresh(context, prefetchId)
}
