/*
 * Wraps a downstream collector so that each contact list emitted upstream reaches it as
 * forwardable users, keeping only contacts that are on Hala and have a user ID, sorted by name.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.ContactEntity

import kotlinx.coroutines.flow.FlowCollector

internal class OnHalaContactsMappedCollector(
    private val downstream: FlowCollector<List<ChatRepository.ForwardableUser>>
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // The null filter runs before map, so the non-null assertion on userId cannot fail.
        downstream.emit(
            value
                .filter { it.isOnHala && it.userId != null }
                .map { ChatRepository.ForwardableUser(it.userId!!, it.name, it.phone) }
                .sortedWith(ForwardableUserNameComparator())
        )
    }
}
