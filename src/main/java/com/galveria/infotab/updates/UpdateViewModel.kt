/*
 * Runs the update check and the download as at most one coroutine at a time in viewModelScope,
 * publishing each step as a fresh UpdateState through a read-only StateFlow. A check starts at
 * construction. A download needs a release from an earlier result and an Available or Error phase.
 * All three methods share the operation job.
 */
package com.galveria.infotab.updates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(private val repository: UpdateSource) : ViewModel() {
    private var operation: Job? = null
    private val mutableState = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    init { check() }

    fun check() {
        // A null job passes this check, since null is not false; a running job makes the call a
        // no-op.
        if (operation?.isCompleted == false) return
        mutableState.value = UpdateState(phase = UpdatePhase.Checking)
        operation = viewModelScope.launch {
            try {
                val result = repository.check()
                mutableState.value = UpdateState(result.phase, release = result.release)
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being reported as an
                // Error state.
                throw cause
            } catch (cause: Exception) {
                mutableState.value = UpdateState(
                    UpdatePhase.Error,
                    error = (cause as? UpdateException)?.category ?: UpdateError.Network
                )
            }
        }
    }

    fun download() {
        if (operation?.isCompleted == false) return
        val release = mutableState.value.release ?: return
        // A Ready or Checking phase returns here, so a finished file is never downloaded again.
        if (mutableState.value.phase !in setOf(UpdatePhase.Available, UpdatePhase.Error)) return
        mutableState.value = UpdateState(UpdatePhase.Downloading, release = release)
        operation = viewModelScope.launch {
            try {
                // The progress callback writes only while the phase is Downloading, so a late tick
                // cannot undo the Available state set on cancel.
                val apk = repository.download(release) { progress ->
                    mutableState.update { if (it.phase == UpdatePhase.Downloading) it.copy(progressBytes = progress) else it }
                }
                mutableState.value = UpdateState(UpdatePhase.Ready, release = release, downloadedFile = apk, progressBytes = release.sizeBytes)
            } catch (cause: CancellationException) {
                // Cancelling keeps the release, so download can be called again.
                mutableState.value = UpdateState(UpdatePhase.Available, release = release)
                throw cause
            } catch (cause: Exception) {
                mutableState.value = UpdateState(
                    UpdatePhase.Error,
                    release = release,
                    error = (cause as? UpdateException)?.category ?: UpdateError.Storage
                )
            }
        }
    }

    fun cancelDownload() {
        // Only a running download is cancelled; a check in progress is left alone.
        if (mutableState.value.phase == UpdatePhase.Downloading) operation?.cancel()
    }
}
