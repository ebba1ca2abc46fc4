/*
 * Contract for checking for a release and downloading its APK with byte progress.
 */
package com.galveria.infotab.updates

import java.io.File

interface UpdateSource {
    suspend fun check(): UpdateCheckResult
    suspend fun download(release: UpdateRelease, onProgress: (Long) -> Unit): File
}
