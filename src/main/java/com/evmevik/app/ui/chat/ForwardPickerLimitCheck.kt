package com.evmevik.app.ui.chat

import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.LimitRepository

/**
 * Returns the user's id if that user has limited the current user, otherwise null.
 */
internal suspend fun limitedUserIdFor(myUserId: String, user: ChatRepository.ForwardableUser): String? =
    if (LimitRepository.amILimitedBy(myUserId, user.userId)) user.userId else null
