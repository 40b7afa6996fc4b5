/*
 * Fetches a published version descriptor from public Supabase storage, decodes it and compares its
 * codes with the installed app's version code. checkForUpdateDetailed runs that whole path and
 * maps it to an UpdateCheckResult, while checkForUpdate narrows it to the optional-update info
 * alone. Below versionCode but at or above minimumVersionCode gives a soft update; below the
 * minimum blocks only once forceUpdateAfter has passed. No state is kept between calls, since each
 * call builds and closes its own HTTP client.
 */
package com.evmevik.app

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import kotlinx.serialization.json.Json

object UpdateChecker {

    /**
     * Built once from SupabaseClient.url when the object initializes; the query string is added
     * per request.
     */
    private val VERSION_JSON_BASE_URL =
        "${SupabaseClient.url}/storage/v1/object/public/app-releases/version.json"

    /**
     * Returns VersionInfo only when a non-forced update is available.
     */
    suspend fun checkForUpdate(context: Context): VersionInfo? {
        // HardBlockRequired also maps to null here, so callers of this method can't tell a forced
        // update from none.
        return when (val result = checkForUpdateDetailed(context)) {
            is UpdateCheckResult.SoftUpdateAvailable -> result.info
            else -> null
        }
    }

    /**
     * Fetches the published version info and compares it with the installed version.
     * Any failure is treated as no update needed.
     */
    suspend fun checkForUpdateDetailed(context: Context): UpdateCheckResult {
        return try {
            // A fresh client per call, so the timeouts below apply to this one request only.
            val client = HttpClient(OkHttp) {
                install(io.ktor.client.plugins.HttpTimeout) {
                    requestTimeoutMillis = 10000
                    connectTimeoutMillis = 8000
                    socketTimeoutMillis  = 10000
                }
            }
            // The timestamp makes each URL distinct so an intermediate cache does not return an
            // older descriptor.
            val urlWithCacheBuster = "$VERSION_JSON_BASE_URL?t=${System.currentTimeMillis()}"
            // The client is closed once the body is read, so no engine outlives the check.
            val jsonString: String = client.use { it.get(urlWithCacheBuster).body() }

            // Extra fields in the descriptor are ignored, but a missing required field throws and
            // ends in the catch below.
            val info = Json { ignoreUnknownKeys = true }.decodeFromString<VersionInfo>(jsonString)

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentVersion: Int = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // The long version code is truncated to Int to match the Int code read on older
                // releases.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }

            when {
                // Example: installed 40 against versionCode 42 and minimum 38 gives a soft update;
                // installed 37 falls to the else branch.
                currentVersion >= info.versionCode ->
                    UpdateCheckResult.NoUpdateNeeded
                currentVersion >= info.minimumVersionCode ->
                    UpdateCheckResult.SoftUpdateAvailable(info)
                else -> {
                    // An absent or unparseable timestamp yields null, which keeps the result soft
                    // rather than blocking.
                    val parsedForceAfter = info.forceUpdateAfter?.let { raw ->
                        runCatching {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                java.time.Instant.parse(raw).toEpochMilli()
                            } else {
                                // Normalize fractional seconds to 3 digits for SimpleDateFormat
                                val normalized = raw.replace(Regex("""\.(\d{1,9})""")) {
                                    // Fractions are fitted to three digits for the SSS field: ".5"
                                    // becomes ".500" and ".123456" becomes ".123".
                                    val digits = it.groupValues[1].padEnd(3, '0').take(3)
                                    ".$digits"
                                }
                                // Both patterns need a literal trailing Z, so a numeric offset
                                // fails to parse and yields null.
                                val pattern = if (normalized.contains('.')) {
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                                } else {
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'"
                                }
                                val formatter = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                                formatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
                                formatter.parse(normalized)?.time
                            }
                        }.getOrNull()
                    }

                    // Rule:
                    // - below minimum + forceAt present + now >= forceAt => HardBlockRequired
                    // - otherwise non-blocking grace => SoftUpdateAvailable
                    if (parsedForceAfter != null && System.currentTimeMillis() >= parsedForceAfter) {
                        UpdateCheckResult.HardBlockRequired(info)
                    } else {
                        UpdateCheckResult.SoftUpdateAvailable(info)
                    }
                }
            }
        } catch (_: Exception) {
            // Network, decoding and package lookup failures all resolve to no update, so a failed
            // check never blocks.
            UpdateCheckResult.NoUpdateNeeded
        }
    }
}
