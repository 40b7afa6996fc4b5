package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ChatRepository {

    // Emits Unit on every change to the public "messages" table.
    fun subscribeToChatListEvents(): Flow<Unit> = callbackFlow {
        // A random suffix gives each collector its own channel name.
        val channel = SupabaseClient.client.realtime.channel("chatlist-${UUID.randomUUID()}")
        val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "messages"
        }
        val job = launch { changeFlow.collect { trySend(Unit) } }
        // Subscribe only after the change flow is declared and being collected.
        channel.subscribe()
        awaitClose {
            job.cancel()
            // Launched because unsubscribe suspends and the awaitClose block cannot.
            launch { channel.unsubscribe() }
        }
    }
}
