/*
 * Describes an APK by package name, version, minimum SDK and hashed signing certificates, and
 * checks that a downloaded candidate is a valid upgrade of the installed app for a given release.
 * PackageInfo.apkIdentity reads these fields through the API that matches the platform level.
 * apkSigningFlags gives the PackageManager flags that PackageInfo must be fetched with so that
 * signer data is present.
 */
package com.galveria.infotab.updates

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

internal data class ApkIdentity(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String?,
    val minSdk: Int,
    val signerDigests: Set<String>,
)

/**
 * Each require throws IllegalArgumentException at the first mismatch, so the call returns only
 * when every field agrees. For example, installed 41 with release and candidate both 42 passes the
 * version check.
 */
internal fun requireMatchingUpdate(
    installed: ApkIdentity,
    candidate: ApkIdentity,
    release: UpdateRelease,
    sdk: Int,
) {
    require(
        candidate.applicationId == installed.applicationId &&
            candidate.applicationId == release.applicationId
    )
    require(
        candidate.versionCode == release.versionCode &&
            candidate.versionCode > installed.versionCode
    )
    require(candidate.versionName == release.versionName)
    /**
     * The minimum SDK must match the release and must not exceed the device's sdk.
     */
    require(candidate.minSdk == release.minSdk && candidate.minSdk <= sdk)
    // The candidate's signer set must exactly equal the installed app's non-empty signer set.
    require(installed.signerDigests.isNotEmpty() && candidate.signerDigests == installed.signerDigests)
}

internal fun PackageInfo.apkIdentity() = ApkIdentity(
    applicationId = packageName,
    versionCode = if (Build.VERSION.SDK_INT >= 28) longVersionCode else
        @Suppress("DEPRECATION") versionCode.toLong(),
    versionName = versionName,
    minSdk = requireNotNull(applicationInfo).minSdkVersion,
    signerDigests = (
        if (Build.VERSION.SDK_INT >= 28) {
            signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION") signatures.orEmpty()
        }
    ).map { signer ->
        MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet(),
)

/**
 * Without these flags, the signer fields are absent and the set comes out empty, which
 * requireMatchingUpdate rejects.
 */
internal fun apkSigningFlags(): Int = if (Build.VERSION.SDK_INT >= 28) {
    PackageManager.GET_SIGNING_CERTIFICATES
} else {
    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
}
