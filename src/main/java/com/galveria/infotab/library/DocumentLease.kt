/*
 * Wraps a leased document file and runs its release callback only once, on the first close.
 */
package com.galveria.infotab.library

import java.io.Closeable
import java.io.File

class DocumentLease(
    val file: File,
    val fromCache: Boolean,
    private val release: () -> Unit,
) : Closeable {
    private var closed = false

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            release()
        }
    }
}
