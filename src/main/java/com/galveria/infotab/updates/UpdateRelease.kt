/*
 * Holds one parsed release, and assess compares it with the installed app and the device SDK to
 * choose a phase.
 */
package com.galveria.infotab.updates

data class UpdateRelease(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String
)

fun UpdateRelease.assess(
    applicationId: String,
    currentVersionCode: Long,
    sdkInt: Int
): UpdateCheckResult {
    if (this.applicationId != applicationId) {
        throw UpdateException(UpdateError.InvalidManifest)
    }
    val phase = when {
        // The version check comes first, so a release that is not newer reports UpToDate even when
        // its minSdk is above sdkInt.
        versionCode <= currentVersionCode -> UpdatePhase.UpToDate
        minSdk > sdkInt -> UpdatePhase.Incompatible
        else -> UpdatePhase.Available
    }
    return UpdateCheckResult(phase, this)
}
