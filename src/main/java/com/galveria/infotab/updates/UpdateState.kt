/*
 * Immutable snapshot of update progress: phase, chosen release, downloaded file, bytes received
 * and any error.
 */
package com.galveria.infotab.updates

import java.io.File

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val release: UpdateRelease? = null,
    val downloadedFile: File? = null,
    val progressBytes: Long = 0,
    val error: UpdateError? = null,
)
