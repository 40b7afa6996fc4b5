/*
 * Three outcomes of an update check: no update, optional update, or blocking update.
 */
package com.evmevik.app

sealed class UpdateCheckResult {
    object NoUpdateNeeded : UpdateCheckResult()
    data class SoftUpdateAvailable(val info: VersionInfo) : UpdateCheckResult()
    data class HardBlockRequired(val info: VersionInfo) : UpdateCheckResult()
}
