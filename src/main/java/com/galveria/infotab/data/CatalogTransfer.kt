/*
 * Validates entity tags and HTTPS catalog addresses, compares tags, and reads a catalog stream
 * into a size-capped, strictly decoded UTF-8 string.
 */
package com.galveria.infotab.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object CatalogTransfer {
    const val MAX_BYTES: Int = 1024 * 1024

    fun entityTag(value: String?): String? =
        value?.takeIf {
            // Accepts at most 512 characters: an optional W/ and then a quoted run of printable
            // ASCII without space or double quote. Anything else, or null, yields null.
            it.length <= 512 && Regex("""(?:W/)?"[!#-~]*"""").matches(it)
        }

    /**
     * Stripping only a leading W/ makes a weak and a strong tag with the same quoted value equal,
     * e.g. W/"a" and "a".
     */
    fun sameEntityTag(first: String, second: String): Boolean =
        first.removePrefix("W/") == second.removePrefix("W/")

    fun requireHttps(value: String): URI {
        val uri = runCatching { URI(value) }.getOrNull()
        // An unparsable address leaves uri null, so the check fails with IllegalArgumentException
        // rather than URISyntaxException.
        require(uri?.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.fragment == null) {
            "Catalog source must be an HTTPS address without credentials or fragment"
        }
        return uri
    }

    @Throws(IOException::class)
    fun readUtf8(
        input: InputStream,
        maxBytes: Long = MAX_BYTES.toLong(),
        checkActive: () -> Unit = {},
    ): String {
        require(maxBytes in 1..Int.MAX_VALUE.toLong()) { "Invalid catalog size limit" }
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Runs before every read, so the caller can abort a long transfer by throwing.
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            // The size is checked before writing, so the buffer never passes maxBytes: with a
            // limit of 10, 8 stored and 3 read gives 11 and fails.
            require(output.size().toLong() + read <= maxBytes) { "Catalog exceeds the size limit" }
            output.write(buffer, 0, read)
        }
        // Strict decoding: malformed or unmappable bytes fail instead of being replaced.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output.toByteArray()))
            .toString()
    }
}
