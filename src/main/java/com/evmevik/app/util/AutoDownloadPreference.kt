/*
 * Decides whether a kind of media downloads without asking, using the active connection and a
 * per-connection, per-media switch in "hala_prefs". shouldAutoDownload detects the connection and
 * then reads the matching switch. An unset switch falls back to defaultFor.
 */
package com.evmevik.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object AutoDownloadPreference {

    enum class ConnectionType { WIFI, MOBILE, OTHER, NONE }
    enum class MediaKind { IMAGE, VIDEO, AUDIO, VOICE, DOCUMENT }

    private const val PREFS = "hala_prefs"

    /**
     * Builds keys such as auto_download_wifi_image. Renaming an enum constant changes its key and
     * leaves the stored value unused.
     */
    private fun key(connection: ConnectionType, media: MediaKind): String {
        return "auto_download_${connection.name.lowercase()}_${media.name.lowercase()}"
    }

    fun isEnabled(context: Context, connection: ConnectionType, media: MediaKind): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // defaultFor applies only while this key has never been written. After setEnabled, the
        // stored value always wins.
        return prefs.getBoolean(key(connection, media), defaultFor(connection, media))
    }

    fun setEnabled(
        context: Context,
        connection: ConnectionType,
        media: MediaKind,
        enabled: Boolean,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(key(connection, media), enabled).apply()
    }

    fun getCurrentConnectionType(context: Context): ConnectionType {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as NONE. Under defaultFor, NONE and OTHER
        // enable nothing unless the user turns them on.
        val network = cm.activeNetwork ?: return ConnectionType.NONE
        val caps = cm.getNetworkCapabilities(network) ?: return ConnectionType.NONE

        return when {
            // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular counts as
            // WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
            else -> ConnectionType.OTHER
        }
    }

    fun shouldAutoDownload(context: Context, media: MediaKind): Boolean {
        val current = getCurrentConnectionType(context)
        return isEnabled(context, current, media)
    }

    // Images and voice notes download automatically on Wi-Fi by default; everything else is off.
    private fun defaultFor(connection: ConnectionType, media: MediaKind): Boolean {
        // Example: IMAGE on MOBILE gives false, and VOICE on WIFI gives true. The when has no
        // else, so any new MediaKind must get a case here.
        return when (media) {
            MediaKind.IMAGE, MediaKind.VOICE -> connection == ConnectionType.WIFI
            MediaKind.VIDEO, MediaKind.AUDIO, MediaKind.DOCUMENT -> false
        }
    }
}
