package com.evmevik.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * The step changes here only when the launch throws; after a successful launch it is left
 * unchanged.
 */
fun batteryOptimizationRequest(
    batteryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onboardingStep: MutableState<Int>,
    activity: MainActivity
) {
    // Only act while onboarding is on the battery step.
    if (onboardingStep.value != 2) return

    // If the settings screen can't be opened, move on to the next step.
    try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The request targets one app, named by a package URI.
            data = Uri.parse("package:${activity.packageName}")
        }
        batteryLauncher.launch(intent)
    } catch (_: Exception) {
        onboardingStep.value = 3
    }
}
