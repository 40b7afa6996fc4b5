// Stand-in for the Supabase project's database as PostgREST serves it (tables, filters, RPC
// functions), for runs and tests of the app. Rows are JSON objects kept in memory per table.
package com.evmevik.stub

import io.ktor.http.Parameters
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A table's primary key, its other unique keys, and the column defaults the database fills in. */
private class Table(val key: List<String>, val unique: List<List<String>> = emptyList(), val defaults: Map<String, () -> JsonElement> = emptyMap())

/**
 * This always gives six fractional digits, while Postgres drops trailing zeros from the fraction.
 */
private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")

/** Now, as Postgres renders a timestamptz in JSON. */
internal fun timestamp(): String = OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP)

private val now = { JsonPrimitive(timestamp()) }
private val mediaKey = listOf(listOf("message_id", "position"))
private val messageKey = listOf(listOf("message_id"))
private val TABLES = mapOf(
    "users" to Table(listOf("id"), listOf(listOf("phone")), mapOf("is_verified" to { JsonPrimitive(false) }, "updated_at" to now)),
    "user_settings" to Table(listOf("user_id"), defaults = mapOf("read_receipts" to { JsonPrimitive(true) }, "dark_mode" to { JsonPrimitive(false) })),
    "messages" to Table(listOf("id"), defaults = mapOf("status" to { JsonPrimitive("sent") }, "updated_at" to now)),
    "message_images" to Table(listOf("id"), mediaKey),
    "message_videos" to Table(listOf("id"), mediaKey),
    "message_photos" to Table(listOf("id"), mediaKey),
    "message_audio" to Table(listOf("id"), messageKey),
    "message_documents" to Table(listOf("id"), messageKey),
    "message_contacts" to Table(listOf("id"), messageKey),
    "blocked_users" to Table(listOf("blocker_id", "blocked_id")),
    "limited_users" to Table(listOf("limiter_id", "limited_id")),
    "device_tokens" to Table(listOf("user_id"), defaults = mapOf("updated_at" to now)),
    "deleted_chats_by_user" to Table(listOf("user_id", "chat_id")),
    "cleared_chats_by_user" to Table(listOf("user_id", "chat_id")),
)
private val PROFILE = listOf("id", "phone", "name", "about", "website", "business_email", "business_directory_link",
    "instagram_url", "tiktok_url", "youtube_url", "facebook_url", "is_verified")
private val NOT_FILTERS = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

internal fun pgError(status: Int, code: String, message: String, details: String? = null) = HttpError(status, buildJsonObject {
    put("code", code); put("details", details); put("hint", null as String?); put("message", message)
})

internal class Db(private val lock: Any, private val realtime: Realtime) {
    private val data = HashMap<String, List<JsonObject>>()

    fun clear() = data.clear()

    fun select(table: String, q: Parameters): JsonArray = synchronized(lock) {
        var rows = data[table].orEmpty().filter { matches(it, q) }
        q["order"]?.split(',')?.reversed()?.forEach { term ->
            val parts = term.trim().split('.')
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            rows = rows.sortedWith { a, b ->
                val x = a[parts[0]] as? JsonPrimitive ?: JsonNull
                val y = b[parts[0]] as? JsonPrimitive ?: JsonNull
                when {
                    x is JsonNull || y is JsonNull -> if (x == y) 0 else if ((x is JsonNull) == nullsFirst) -1 else 1
                    else -> compare(x, y.content).let { if (desc) -it else it }
                }
            }
        }
        rows = rows.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: Int.MAX_VALUE)
        project(rows, q)
    }

    fun insert(table: String, body: JsonElement, q: Parameters, prefer: Set<String>): JsonArray = synchronized(lock) {
        // An unknown table comes into being with an id key on first insert, and select, update and
        // delete treat it as empty, where PostgREST refuses tables missing from its schema.
        val spec = TABLES[table] ?: Table(listOf("id"))
        val items = (body as? JsonArray ?: JsonArray(listOf(body))).map { it as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json") }
        val target = q["on_conflict"]?.split(',')?.map { it.trim() } ?: spec.key
        val upsert = prefer.any { it.startsWith("resolution=") }
        val rows = data[table].orEmpty().toMutableList()
        val events = ArrayList<Triple<String, JsonObject, JsonObject?>>()
        for (item in items) {
            val found = if (upsert) rows.indexOfFirst { same(it, item, target) } else -1
            if (found >= 0) {
                if ("resolution=ignore-duplicates" in prefer) continue
                val old = rows[found]
                rows[found] = touch(old, item)
                events += Triple("UPDATE", rows[found], old)
                continue
            }
            // Any column names and values are stored as given; nothing checks types, NOT NULL or
            // foreign keys as Postgres would.
            val row = buildJsonObject {
                if (spec.key == listOf("id")) put("id", UUID.randomUUID().toString())
                val time = JsonPrimitive(timestamp())
                put("created_at", time)
                spec.defaults.forEach { (column, value) -> put(column, if (value === now) time else value()) }
                item.forEach { (column, value) -> put(column, value) }
            }
            for (key in listOf(spec.key) + spec.unique) {
                if (rows.none { same(it, row, key) }) continue
                val name = if (key == spec.key) "${table}_pkey" else "${table}_${key.joinToString("_")}_key"
                throw pgError(409, "23505", "duplicate key value violates unique constraint \"$name\"",
                    "Key (${key.joinToString(", ")})=(${key.joinToString(", ") { (row[it] as JsonPrimitive).content }}) already exists.")
            }
            rows += row
            events += Triple("INSERT", row, null)
        }
        data[table] = rows
        events.forEach { (type, row, old) -> realtime.publish(table, type, row, old) }
        project(events.map { it.second }, q)
    }

    // Updates do not check primary or unique keys, so a patch can leave two rows with the same
    // key, which Postgres refuses.
    fun update(table: String, patch: JsonObject, q: Parameters): JsonArray = synchronized(lock) {
        val changed = ArrayList<JsonObject>()
        data[table] = data[table].orEmpty().map { old ->
            if (!matches(old, q)) old else touch(old, patch).also { changed += it; realtime.publish(table, "UPDATE", it, old) }
        }
        project(changed, q)
    }

    fun delete(table: String, q: Parameters): JsonArray = synchronized(lock) {
        val (gone, kept) = data[table].orEmpty().partition { matches(it, q) }
        data[table] = kept
        gone.forEach { realtime.publish(table, "DELETE", null, it) }
        project(gone, q)
    }

    fun rpc(function: String, args: JsonElement): JsonElement = synchronized(lock) {
        val users = data["users"].orEmpty()
        val arg = { name: String -> ((args as? JsonObject)?.get(name) as? JsonPrimitive)?.content }
        when (function) {
            "find_contacts" -> {
                val phones = ((args as? JsonObject)?.get("phone_numbers") as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.toSet()
                JsonArray(users.filter { (it["phone"] as? JsonPrimitive)?.content in phones }.map { pick(it, listOf("id", "phone")) })
            }
            "get_public_profile" -> JsonArray(users.filter { it.str("id") == arg("target_id") }.map { pick(it, PROFILE) })
            "check_phone_registered" -> users.firstOrNull { it.str("phone") == arg("phone_to_check") }?.get("id") ?: JsonNull
            else -> throw pgError(404, "PGRST202", "Could not find the function public.$function in the schema cache")
        }
    }

    /** The row with [patch] applied, its `updated_at` renewed as the table's trigger would. */
    private fun touch(old: JsonObject, patch: JsonObject) =
        JsonObject(old + patch + (if ("updated_at" in old && "updated_at" !in patch) mapOf("updated_at" to now()) else emptyMap()))

    private fun same(a: JsonObject, b: JsonObject, key: List<String>) = key.all { a[it] != null && a[it] !is JsonNull && a[it] == b[it] }

    private fun matches(row: JsonObject, q: Parameters) =
        q.entries().all { (column, conditions) -> column in NOT_FILTERS || conditions.all { test(row[column], it) } }

    private fun pick(row: JsonObject, columns: List<String>) = JsonObject(columns.associateWith { row[it] ?: JsonNull })

    private fun project(rows: List<JsonObject>, q: Parameters): JsonArray {
        // Only plain column names are picked; embedded resources, aliases and casts that PostgREST
        // accepts in select are looked up as literal column names and come back null.
        val columns = q["select"]?.split(',')?.map { it.trim() }
        return JsonArray(if (columns == null || "*" in columns) rows else rows.map { pick(it, columns) })
    }
}

private val LIST_ITEM = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]+)")

/** Whether [value] satisfies a PostgREST condition such as `eq.x`, `in.(a,b)`, `is.null` or `not.eq.x`. */
internal fun test(value: JsonElement?, condition: String): Boolean {
    // Only eq, neq, gt, gte, lt, lte, in and is are understood; like, ilike, cs, fts and or/and
    // groups, which PostgREST accepts, fail here with PGRST100.
    if (condition.startsWith("not.")) return !test(value, condition.removePrefix("not."))
    val op = condition.substringBefore('.')
    val arg = condition.substringAfter('.', "")
    val v = (value as? JsonPrimitive)?.takeIf { it !is JsonNull }
    return when (op) {
        "is" -> if (arg == "null") v == null else v?.content == arg
        "in" -> v != null && LIST_ITEM.findAll(arg.removePrefix("(").removeSuffix(")"))
            .map { it.groups[1]?.value?.replace(Regex("\\\\(.)"), "$1") ?: it.value.trim() }.any { compare(v, it) == 0 }
        "eq", "neq", "gt", "gte", "lt", "lte" -> v != null && compare(v, arg).let {
            when (op) { "eq" -> it == 0; "neq" -> it != 0; "gt" -> it > 0; "gte" -> it >= 0; "lt" -> it < 0; else -> it <= 0 }
        }
        else -> throw pgError(400, "PGRST100", "failed to parse filter ($condition)")
    }
}

/** Compares a stored value with a text as Postgres would: numbers by value, timestamps by instant, text by text. */
private fun compare(v: JsonPrimitive, other: String): Int {
    if (!v.isString) v.content.toDoubleOrNull()?.let { n -> other.toDoubleOrNull()?.let { return n.compareTo(it) } }
    val instants = listOf(v.content, other).map { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
    if (instants.all { it != null }) return instants[0]!!.compareTo(instants[1])
    return v.content.compareTo(other)
}
