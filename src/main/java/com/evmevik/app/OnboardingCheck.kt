/*
 * Reads onboarding_permissions_done from the private hala_prefs preferences, treating a missing
 * value as false. When it is false, onboarding is started at step 1 through MainActivity's
 * setters; otherwise MainActivity.maybeShowExploreHalaOnce decides about the explore screen.
 */
package com.evmevik.app

import android.content.Context
import androidx.compose.runtime.MutableState

class OnboardingCheck(
    private val activity: MainActivity,
    private val onboardingStarted: MutableState<Boolean>,
    private val onboardingStep: MutableState<Int>,
    private val showExploreHala: MutableState<Boolean>
) {
    suspend fun run() {
        val onboardingCompleted = activity.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
            .getBoolean("onboarding_permissions_done", false)
        if (!onboardingCompleted) {
            MainActivity.setOnboardingStarted(onboardingStarted, true)
            MainActivity.setOnboardingStep(onboardingStep, 1)
        } else {
            MainActivity.maybeShowExploreHalaOnce(activity, showExploreHala)
        }
    }
}
