/*
 * Adapts a flow of contact lists into a flow of forwardable users. Each collect subscribes to the
 * source and passes every emission through OnHalaContactsMappedCollector, which filters, maps and
 * sorts it.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.ContactEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnHalaContactsMappedFlow(
    private val source: Flow<List<ContactEntity>>
) : Flow<List<ChatRepository.ForwardableUser>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRepository.ForwardableUser>>) {
        source.collect(OnHalaContactsMappedCollector(collector))
    }
}
