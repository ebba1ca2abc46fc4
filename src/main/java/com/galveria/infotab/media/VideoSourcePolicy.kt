/*
 * Decides which video URLs may be played and builds SHA-256 hex keys for cached videos.
 * publishedSource accepts a trimmed URL only for visible, published videos with a version and
 * positive size, then reuses isAllowedUrl.
 */
package com.galveria.infotab.media

import com.galveria.infotab.model.VideoItem
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object VideoSourcePolicy {
    /**
     * Passes debug as false, so plain http URLs never qualify here.
     */
    fun publishedSource(video: VideoItem): String? = video.mediaUrl?.trim()
        ?.takeIf {
            video.isVisible &&
                video.publicationStatus == "published" &&
                !video.mediaVersion.isNullOrBlank() &&
                (video.sizeBytes ?: 0L) > 0 &&
                isAllowedUrl(it, false)
        }

    fun isAllowedUrl(value: String, debug: Boolean): Boolean {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        // A port of -1 means none was given; 0 and values outside 1–65535 are rejected.
        if (uri.isOpaque || uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null || uri.port < -1 || uri.port == 0 || uri.port > 65535) return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return when {
            scheme == "https" -> true
            // Plain http is only accepted for local hosts in debug builds
            scheme == "http" && debug -> uri.host.lowercase(Locale.ROOT) in setOf("localhost", "127.0.0.1", "10.0.2.2")
            else -> false
        }
    }

    fun isDocumentUri(value: String): Boolean = runCatching { URI(value) }.getOrNull()?.let {
        it.scheme == "content" && !it.rawAuthority.isNullOrBlank() && it.rawUserInfo == null
    } ?: false

    /**
     * Length prefixes keep pairs distinct: ("a1","2") gives "2:a11:2", while ("a","12") gives
     * "1:a2:12".
     */
    fun associationKey(id: String, version: String): String =
        digest("${id.length}:$id${version.length}:$version")

    fun cacheKey(id: String, version: String, source: String): String =
        "video-${associationKey(id, version)}-${digest(source)}"

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
