/*
 * Validates update URLs, throwing UntrustedUrl on any failure, and holds resolved or redirected
 * URLs to one origin's host and port.
 */
package com.galveria.infotab.updates

import java.net.URI

internal object UpdateUrls {
    /**
     * Parse errors, a non-https scheme, blank host, user info, fragment, port 0 or an out-of-range
     * port all end in UntrustedUrl; -1 means no explicit port.
     */
    fun https(value: String): URI = (try { URI(value) } catch (e: Exception) { null })
        ?.takeIf { it.scheme.equals("https", true) && !it.host.isNullOrBlank() && it.userInfo == null && it.rawFragment == null && it.port in -1..65535 && it.port != 0 }
        ?: throw UpdateException(UpdateError.UntrustedUrl)

    fun sameOrigin(value: String, origin: String): URI {
        val uri = https(value)
        val expected = https(origin)
        // Hosts compare ignoring case, and a missing port counts as 443, so a URI without a port
        // matches the same host with port 443.
        if (!uri.host.equals(expected.host, true) || uri.port.effectivePort() != expected.port.effectivePort()) throw UpdateException(UpdateError.UntrustedUrl)
        return uri
    }

    /**
     * Relative locations resolve against the current URI; blank, missing or unresolvable ones
     * fail.
     */
    fun redirect(current: URI, location: String?, origin: String): URI =
        location?.takeIf { it.isNotBlank() }
            ?.let { try { current.resolve(it) } catch (e: Exception) { null } }
            ?.let { sameOrigin(it.toString(), origin) }
            ?: throw UpdateException(UpdateError.UntrustedUrl)

    private fun Int.effectivePort(): Int = when (this) { -1 -> 443; else -> this }
}
