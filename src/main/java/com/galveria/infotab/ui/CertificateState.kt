/*
 * Immutable snapshot holding an optional document lease, a received Long starting at zero, and an
 * optional error.
 */
package com.galveria.infotab.ui

import com.galveria.infotab.library.DocumentLease
import com.galveria.infotab.library.LibraryError

internal data class CertificateState(
    val file: DocumentLease? = null,
    val received: Long = 0,
    val error: LibraryError? = null
)
