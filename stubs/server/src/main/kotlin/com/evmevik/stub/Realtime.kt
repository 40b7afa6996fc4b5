// Stand-in for the Supabase project's Realtime service (Phoenix channels, vsn 1.0.0), for runs and
// tests of the app: channels joined with postgres_changes configs receive the changes the REST side stores.
package com.evmevik.stub

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class Realtime {
    /** One websocket: its outgoing queue and, per joined topic, the postgres_changes configs with their ids. */
    private class Connection {
        val out = Channel<String>(Channel.UNLIMITED)
        val topics = HashMap<String, List<JsonObject>>()
    }

    private val connections = CopyOnWriteArrayList<Connection>()
    private val ids = AtomicInteger()

    suspend fun serve(session: DefaultWebSocketServerSession) {
        val connection = Connection()
        connections += connection
        val writer = session.launch { for (text in connection.out) session.send(Frame.Text(text)) }
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) receive(connection, Json.parseToJsonElement(frame.readText()).jsonObject)
            }
        } finally {
            connections -= connection
            writer.cancel()
        }
    }

    private fun receive(connection: Connection, message: JsonObject) {
        val topic = message.str("topic") ?: return
        val ref = message["ref"] ?: JsonNull
        // Only heartbeats, joins and leaves are answered; access_token, broadcast and presence
        // messages get no reply and take no effect, and joins are never checked against a token.
        val response = when (message.str("event")) {
            "heartbeat" -> JsonObject(emptyMap())
            "phx_join" -> {
                val config = (message["payload"] as? JsonObject)?.get("config") as? JsonObject
                val changes = (config?.get("postgres_changes") as? JsonArray).orEmpty()
                    .map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(ids.incrementAndGet()))) }
                synchronized(connection) { connection.topics[topic] = changes }
                buildJsonObject { put("postgres_changes", JsonArray(changes)) }
            }
            "phx_leave" -> JsonObject(emptyMap()).also { synchronized(connection) { connection.topics.remove(topic) } }
            else -> return
        }
        send(connection, topic, "phx_reply", buildJsonObject { put("status", "ok"); put("response", response) }, ref)
    }

    /** Pushes one stored change of [table] to every joined channel whose configs match it. */
    fun publish(table: String, type: String, record: JsonObject?, old: JsonObject?) {
        val row = record ?: old!!
        val data = buildJsonObject {
            put("schema", "public"); put("table", table); put("commit_timestamp", Instant.now().toString())
            put("type", type); put("eventType", type)
            put("record", record ?: JsonObject(emptyMap())); put("old_record", old ?: JsonObject(emptyMap()))
            put("columns", JsonArray(row.map { (name, value) ->
                val kind = if (value is JsonPrimitive && !value.isString && value !is JsonNull) (if (value.content.toDoubleOrNull() != null) "numeric" else "bool") else "text"
                buildJsonObject { put("name", name); put("type", kind) }
            }))
            put("errors", JsonNull)
        }
        for (connection in connections) synchronized(connection) {
            for ((topic, changes) in connection.topics) {
                val matching = changes.filter { config ->
                    config.str("schema").let { it == null || it == "*" || it == "public" } &&
                        config.str("table").let { it == null || it == "*" || it == table } &&
                        config.str("event").let { it == null || it == "*" || it == type } &&
                        config.str("filter").let { it == null || test(row[it.substringBefore('=')], it.substringAfter('=')) }
                }
                if (matching.isNotEmpty()) {
                    send(connection, topic, "postgres_changes", buildJsonObject { put("ids", JsonArray(matching.map { it["id"]!! })); put("data", data) }, JsonNull)
                }
            }
        }
    }

    private fun send(connection: Connection, topic: String, event: String, payload: JsonObject, ref: JsonElement) {
        connection.out.trySend(buildJsonObject { put("topic", topic); put("event", event); put("payload", payload); put("ref", ref) }.toString())
    }
}
