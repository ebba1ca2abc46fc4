/*
 * The states an update flow can report; assess picks among three of them.
 */
package com.galveria.infotab.updates

enum class UpdatePhase {
    Idle,
    Checking,
    UpToDate,
    Available,
    Downloading,
    Ready,
    Incompatible,
    Error
}
