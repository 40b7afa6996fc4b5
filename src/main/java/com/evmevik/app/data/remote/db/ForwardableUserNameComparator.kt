/*
 * Orders forwardable users alphabetically by name, with both names lowercased so letter case is
 * ignored.
 */
package com.evmevik.app.data.remote.db

internal class ForwardableUserNameComparator : Comparator<ChatRepository.ForwardableUser> {
    override fun compare(a: ChatRepository.ForwardableUser, b: ChatRepository.ForwardableUser): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
