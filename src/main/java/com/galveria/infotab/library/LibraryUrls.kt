/*
 * Checks URL strings as absolute HTTPS addresses, optionally pinned to a trusted origin, and
 * throws LibraryException with UntrustedUrl on any rejection.
 */
package com.galveria.infotab.library

import java.net.URI

internal object LibraryUrls {
    fun https(value: String, allowFragment: Boolean = false): URI {
        val uri = runCatching { URI(value) }.getOrNull()
        // Rejects unparseable text, non-HTTPS schemes, blank hosts, user info, fragments unless
        // allowed, and an explicit port 0.
        val invalid = uri == null ||
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            (!allowFragment && uri.rawFragment != null) ||
            uri.port !in -1..65535 || uri.port == 0
        if (invalid) throw LibraryException(LibraryError.UntrustedUrl)
        return requireNotNull(uri)
    }

    fun sameOrigin(value: String, origin: String): URI {
        val uri = https(value)
        val trusted = https(origin)
        if (!uri.host.equals(trusted.host, ignoreCase = true) || port(uri) != port(trusted)) {
            throw LibraryException(LibraryError.UntrustedUrl)
        }
        return uri
    }

    // A missing port means the default HTTPS port.
    private fun port(value: URI): Int = if (value.port == -1) 443 else value.port
}
