/*
 * Keeps the library screen's state in one StateFlow, loading the catalog through LibrarySource and
 * opening one document at a time. refresh runs on creation and again on each observeLibrary tick.
 * A catalog that arrives while a document is selected is held in pendingCatalog, and closeDocument
 * applies it. open always calls closeDocument first, and closeDocument bumps a serial counter so
 * callbacks from an older open are ignored. The open DocumentLease is kept in state and closed on
 * close, cancellation, failure or clearing.
 */
package com.galveria.infotab.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galveria.infotab.BuildConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class LibraryViewModel(
    private val source: LibrarySource,
) : ViewModel() {
    /**
     * Every update builds the next value with copy from the current one, so fields that are not
     * named stay as they were.
     */
    private val mutableState = MutableStateFlow(LibraryState())
    val state = mutableState.asStateFlow()
    private var openingJob: Job? = null
    private var refreshingJob: Job? = null
    /**
     * Each closeDocument call adds one to this. An open captures the value and ignores its own
     * progress and errors once the two no longer match.
     */
    private var openSerial = 0L

    init {
        refresh()
    }

    fun refresh() {
        // A refresh that is still running is not started again, so calls from init and
        // observeLibrary that overlap collapse into one.
        if (refreshingJob?.isActive == true) return
        refreshingJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                loading = true,
                error = null,
                selectionChanged = false,
            )
            try {
                // The cached catalog is read only before any catalog is held. savedCatalog marks
                // it as stored data until the live result replaces it.
                if (mutableState.value.catalog == null) {
                    val cached = source.cachedCatalog()
                    if (cached != null) {
                        mutableState.value = mutableState.value.copy(catalog = cached, savedCatalog = true)
                    }
                }
                val latest = source.refresh()
                // While a document is open, keep the current catalog and hold the update until it is closed.
                val deferChange = mutableState.value.selected != null &&
                    latest != mutableState.value.catalog
                mutableState.value = mutableState.value.copy(
                    catalog = if (deferChange) mutableState.value.catalog else latest,
                    loading = false,
                    savedCatalog = false,
                    error = null,
                    pendingCatalog = if (deferChange) latest else null,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine ends, instead of being reported as a
                // catalog error.
                throw cause
            } catch (cause: Exception) {
                // On failure the catalog already held is kept. It is flagged as saved only when
                // one exists.
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    savedCatalog = mutableState.value.catalog != null,
                    error = cause.reason(),
                )
            }
        }
    }

    /**
     * Refreshes when started, then again every CATALOG_REFRESH_INTERVAL_SECONDS until the caller is
     * cancelled on stop.
     */
    suspend fun observeLibrary() {
        // The loop ends only when the caller is cancelled, and delay is where that cancellation
        // lands.
        while (true) {
            refresh()
            delay(BuildConfig.CATALOG_REFRESH_INTERVAL_SECONDS * 1000L)
        }
    }

    fun open(document: LibraryDocument) {
        closeDocument()
        // If there is no catalog, or the id is not in it, the method returns after closing, with
        // nothing selected.
        val current = mutableState.value.catalog ?: return
        // The matching entry is looked up by id, so state holds the catalog's copy rather than the
        // caller's.
        val available = current.documents.firstOrNull { it.id == document.id } ?: return
        val serial = openSerial
        mutableState.value = mutableState.value.copy(
            selected = available,
            selectionChanged = false,
            opening = true,
        )
        openingJob = viewModelScope.launch {
            var opened: DocumentLease? = null
            try {
                // Progress is applied through viewModelScope. Updates from an open that has since
                // been closed are dropped by the serial check.
                opened = source.open(available) { bytes ->
                    viewModelScope.launch {
                        if (openSerial == serial) {
                            mutableState.value = mutableState.value.copy(downloadedBytes = bytes)
                        }
                    }
                }
                // If the job was cancelled while source.open finished, this throws, and the lease
                // is closed below instead of being stored.
                ensureActive()
                mutableState.value = mutableState.value.copy(file = opened, opening = false)
            } catch (cause: CancellationException) {
                opened?.close()
                throw cause
            } catch (cause: Exception) {
                // A failure is shown only while this open is still the current one.
                if (openSerial == serial) {
                    mutableState.value = mutableState.value.copy(
                        fileError = cause.reason(),
                        opening = false,
                    )
                }
                opened?.close()
            } catch (cause: Throwable) {
                // Any other throwable also releases the lease before it propagates.
                opened?.close()
                throw cause
            }
        }
    }

    fun closeDocument() {
        openSerial += 1
        openingJob?.cancel()
        openingJob = null
        // The stored lease is closed before state stops referring to it.
        mutableState.value.file?.close()
        val current = mutableState.value
        val pending = current.pendingCatalog
        // This is true when the selected entry differs in the pending catalog. For example, if
        // selected id "a" is missing from pending, null != selected gives true.
        val publicationChanged = pending != null &&
            current.selected?.let { selected ->
                pending.documents.firstOrNull { it.id == selected.id }
            } != current.selected
        mutableState.value = current.copy(
            catalog = pending ?: current.catalog,
            selectionChanged = publicationChanged,
            selected = null,
            file = null,
            opening = false,
            downloadedBytes = 0,
            fileError = null,
            pendingCatalog = null,
        )
    }

    /**
     * Closes a lease that is still open when the view model's scope ends.
     */
    override fun onCleared() {
        mutableState.value.file?.close()
        super.onCleared()
    }

    /**
     * A LibraryException keeps its own reason. Otherwise an IOException maps to Storage, and
     * anything else maps to Catalog.
     */
    private fun Exception.reason(): LibraryError = (this as? LibraryException)?.reason
        ?: if (this is IOException) LibraryError.Storage else LibraryError.Catalog
}
