/*
 * Runs a detailed update check and maps its result onto Compose state: a soft update fills
 * availableUpdate and opens the dialog, a hard block fills hardBlockInfo, and no update changes
 * nothing.
 */
package com.evmevik.app

import androidx.compose.runtime.MutableState

suspend fun checkForUpdates(
    activity: MainActivity,
    availableUpdate: MutableState<VersionInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    hardBlockInfo: MutableState<VersionInfo?>
) {
    val result = UpdateChecker.checkForUpdateDetailed(activity.applicationContext)
    when (result) {
        is UpdateCheckResult.SoftUpdateAvailable -> {
            availableUpdate.value = result.info
            showUpdateDialog.value = true
        }
        is UpdateCheckResult.HardBlockRequired -> {
            hardBlockInfo.value = result.info
        }
        UpdateCheckResult.NoUpdateNeeded -> Unit
    }
}
