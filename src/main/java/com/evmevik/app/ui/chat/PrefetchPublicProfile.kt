package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.remote.db.UserRepository

/**
 * Exceptions from the refresh propagate to the caller; nothing is caught here.
 */
suspend fun prefetchPublicProfile(context: Context, prefetchId: String) {
    UserRepository.refreshPublicProfile(context, prefetchId);
}
