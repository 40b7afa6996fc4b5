/*
 * Loads connection settings once, from a classpath resource, the first time the object is touched.
 * It then builds the one shared Supabase client over OkHttp, with the auth, database, storage and
 * realtime plugins installed.
 */
package com.evmevik.app.data.remote

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.okhttp.OkHttp
import java.util.Properties

/**
 * The app's one Supabase project. Its address and key are the setting in supabase.properties.
 */
object SupabaseClient {
    private val settings = Properties().apply {
        // use closes the resource stream after load. A missing resource skips the load and leaves
        // settings empty.
        SupabaseClient::class.java.getResourceAsStream("/supabase.properties")?.use { load(it) }
    }

    val url: String = settings.getProperty("url")

    /**
     * url and client are initialised in declaration order, after settings, so both read the
     * already-loaded properties.
     */
    val client = createSupabaseClient(url, settings.getProperty("key")) {
        httpEngine = OkHttp.create()
        install(Auth)
        install(Postgrest)
        install(Storage)
        install(Realtime)
    }
}
