/*
 * Shows the locally stored catalog first, then fetches the remote one and publishes every step as
 * a CatalogState. If a fetched catalog differs from the shown one while applying is not allowed,
 * it is kept in pendingCatalog, and setCanApplyCatalog swaps it in later. A failed fetch marks the
 * state offline and keeps whatever catalog was shown.
 */
package com.galveria.infotab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galveria.infotab.data.CatalogSource
import com.galveria.infotab.model.Catalog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

internal class CatalogViewModel(
    private val repository: CatalogSource,
    private val localDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val mutableState = MutableStateFlow(CatalogState())
    val state: StateFlow<CatalogState> = mutableState.asStateFlow()
    /**
     * This is kept outside the state and starts false. A fetched catalog that differs from the
     * local one therefore waits until the UI allows applying it.
     */
    private var canApplyCatalog = false

    init {
        viewModelScope.launch {
            val local: Catalog? = try {
                withContext(localDispatcher) { repository.loadLocal() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed local read is treated as having no local catalog.
                null
            }
            // Replaces the default state. loading stays true until fetchLatest finishes.
            mutableState.value = CatalogState(catalog = local, loading = true)
            fetchLatest()
        }
    }

    fun refresh() {
        // Ignored while any fetch is running, including the first one from init.
        if (mutableState.value.loading) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true)
            fetchLatest()
        }
    }

    fun setCanApplyCatalog(allowed: Boolean) {
        // Setting this to false does not undo a catalog that is already applied.
        canApplyCatalog = allowed
        val pending = mutableState.value.pendingCatalog
        if (allowed && pending != null) {
            mutableState.value = mutableState.value.copy(catalog = pending, pendingCatalog = null)
        }
    }

    private suspend fun fetchLatest() {
        try {
            val remote = repository.refresh()
            val current = mutableState.value
            // A changed catalog is held back as pending while applying is not allowed.
            val shouldPublish = canApplyCatalog || current.catalog == null || current.catalog == remote
            mutableState.value = current.copy(
                catalog = if (shouldPublish) remote else current.catalog,
                loading = false,
                offline = false,
                pendingCatalog = if (shouldPublish) null else remote,
                lastCheckedAtMillis = System.currentTimeMillis(),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Keeps the catalog, pendingCatalog and last check time unchanged.
            mutableState.value = mutableState.value.copy(loading = false, offline = true)
        }
    }
}
