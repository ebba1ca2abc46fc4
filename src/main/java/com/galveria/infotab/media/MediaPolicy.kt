/*
 * Shared timeouts, cache sizes and the seek step for media code; times are in milliseconds and
 * sizes in bytes.
 */
package com.galveria.infotab.media

object MediaPolicy {
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 20_000
    const val CONTROLLER_TIMEOUT_MS = 4_000
    const val CACHE_BUFFER_BYTES = 64 * 1024
    const val CACHE_FRAGMENT_BYTES = 2L * 1024 * 1024
    const val SEEK_INCREMENT_MS = 10_000L
}
