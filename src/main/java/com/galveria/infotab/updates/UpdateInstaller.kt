/*
 * Checks a downloaded APK before handing it to the system installer. The file must be a regular
 * .apk directly under filesDir/updates. It must also match the release's size and SHA-256, and
 * pass requireMatchingUpdate against the installed package's identity. Failed require checks throw
 * IllegalArgumentException. canInstall and permissionIntent let callers check or request the
 * install-unknown-apps permission first.
 */
package com.galveria.infotab.updates

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UpdateInstaller(private val context: Context) {
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    @Suppress("DEPRECATION")
    suspend fun verifiedInstallIntent(file: File, release: UpdateRelease): Intent = withContext(Dispatchers.IO) {
        // Only APK files directly inside the app's "updates" directory are accepted.
        val root = File(context.filesDir, "updates").canonicalFile
        // Canonical paths resolve ".." and symlinks before the parent directory is compared.
        val path = file.canonicalFile
        require(path.parentFile == root && path.name.endsWith(".apk") && path.isFile)
        // The cheap size check rejects mismatches before the whole file is hashed.
        require(path.length() == release.sizeBytes)
        val digest = MessageDigest.getInstance("SHA-256")
        path.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Cancellation is checked once per 64 KiB chunk.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so 0x0a becomes "0a". release.sha256 must
        // therefore be 64 lowercase hex characters.
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
        val manager = context.packageManager
        val installed = manager.getPackageInfo(context.packageName, apkSigningFlags()).apkIdentity()
        // getPackageArchiveInfo returns null for an unparseable archive, and requireNotNull turns
        // that into IllegalArgumentException.
        val archive = requireNotNull(manager.getPackageArchiveInfo(path.path, apkSigningFlags())).apkIdentity()
        requireMatchingUpdate(installed, archive, release, Build.VERSION.SDK_INT)
        coroutineContext.ensureActive()
        // FileProvider throws IllegalArgumentException if the path lies outside the roots
        // configured for this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.app-updates", path)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // ClipData carries the URI so that FLAG_GRANT_READ_URI_PERMISSION applies to it.
            clipData = ClipData.newRawUri("InfoTab update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
