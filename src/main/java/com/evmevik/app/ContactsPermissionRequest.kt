/*
 * Requests the contacts-read permission only while a flag in private preferences is still unset;
 * the breadcrumb state is updated at each step, so its last value shows how far the call got.
 */
package com.evmevik.app

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

fun contactsPermissionRequest(
    activity: MainActivity,
    contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    breadcrumb: MutableState<String>
) {
    breadcrumb.value = "reading prefs"
    val prefs = activity.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
    val alreadyAsked = prefs.getBoolean("contacts_permission_asked", false)
    breadcrumb.value = "alreadyAsked=$alreadyAsked"

    if (!alreadyAsked) {
        // The flag is stored before launching, so later calls never ask again.
        prefs.edit().putBoolean("contacts_permission_asked", true).apply()
        breadcrumb.value = "launching permission request"
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        breadcrumb.value = "permission request launched"
    }
}
