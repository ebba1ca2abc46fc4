/*
 * Pairs the phase an update check reached with the release it concerns.
 */
package com.galveria.infotab.updates

data class UpdateCheckResult(val phase: UpdatePhase, val release: UpdateRelease)
