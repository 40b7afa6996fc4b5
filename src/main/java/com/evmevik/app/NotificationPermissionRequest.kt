/*
 * Requests POST_NOTIFICATIONS through the given launcher, but only on Android 13 (TIRAMISU) or
 * newer and only while the permission is not yet granted.
 */
package com.evmevik.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

class NotificationPermissionRequest(
    private val activity: MainActivity,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    suspend fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The user's answer arrives in the launcher's callback; run returns right after
            // launching.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
