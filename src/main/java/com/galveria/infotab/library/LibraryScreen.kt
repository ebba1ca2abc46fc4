/*
 * Shows the document library. LibraryScreen gets a LibraryViewModel built on a LibraryRepository
 * and collects its state with lifecycle awareness. It keeps library observation running only while
 * the screen is at least STARTED. The chosen category sits in saveable UI state. LibraryContent
 * receives the state and the callbacks and shows either the viewer for the open document or a
 * searchable list filtered by category. A back press first closes an open document, then clears
 * the category filter. Home closes any open document before it navigates.
 */
package com.galveria.infotab.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.ui.AppScreen
import com.galveria.infotab.ui.mutedInk

@Composable
fun LibraryScreen(catalog: Catalog, onBack: () -> Unit, onHome: () -> Unit) {
    // The application context is used because the repository lives inside a view model that can
    // outlive the Activity, so it must not hold an Activity context.
    val context = LocalContext.current.applicationContext
    // The factory lambda runs only when the owner has no LibraryViewModel yet. Later
    // recompositions and configuration changes reuse the stored instance.
    val viewModel: LibraryViewModel = viewModel { LibraryViewModel(LibraryRepository(context)) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle cancels observeLibrary when the lifecycle drops below STARTED and starts
    // it again on return. The effect is keyed on lifecycle and viewModel, so a new owner or a new
    // view model restarts it.
    LaunchedEffect(lifecycle, viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.observeLibrary() }
    }
    var categoryId by rememberSaveable { mutableStateOf<String?>(null) }

    // The handler is enabled only while there is something to unwind. Otherwise the back press
    // falls through to the next enabled handler.
    BackHandler(enabled = state.selected != null || categoryId != null) {
        // Each press unwinds one level. If a document is open and a category is chosen, the first
        // press closes the document and keeps the filter, and the second press clears the filter.
        when {
            state.selected != null -> viewModel.closeDocument()
            categoryId != null -> categoryId = null
            else -> onBack()
        }
    }

    // The Home callback clears the view model's selection first, so a later return to the library
    // opens on the list and not on the old document.
    LibraryContent(
        catalog = catalog,
        state = state,
        categoryId = categoryId,
        onCategory = { categoryId = it },
        onRefresh = viewModel::refresh,
        onOpen = viewModel::open,
        onClose = viewModel::closeDocument,
        onBack = onBack,
        onHome = {
            viewModel.closeDocument()
            onHome()
        },
    )
}

@Composable
internal fun LibraryContent(
    catalog: Catalog, state: LibraryState, categoryId: String?, onCategory: (String?) -> Unit, onRefresh: () -> Unit,
    onOpen: (LibraryDocument) -> Unit, onClose: () -> Unit, onBack: () -> Unit, onHome: () -> Unit,
) {
    val selected = state.selected
    // The bar shows the open document's title, and the generic library title only when nothing is
    // selected.
    val title = selected?.title ?: stringResource(R.string.library_title)
    AppScreen(catalog, title, onBack, onHome, {
        if (selected != null) {
            // The trailing lambda passes the same document back through onOpen.
            DocumentViewerPanel(selected, state, onClose) { onOpen(selected) }
        } else {
            // This state is remembered only inside the list branch. Opening a document removes it
            // from composition, so the search text starts empty again after the viewer closes.
            var query by rememberSaveable { mutableStateOf("") }
            val snapshot = state.catalog
            // A saved category that no longer exists in the catalog is ignored.
            val effectiveCategory = categoryId?.takeIf { id -> snapshot?.categories?.any { it.id == id } == true }
            // With no catalog loaded yet, orEmpty turns the null result into an empty list, so the
            // list below renders nothing.
            val documents = snapshot?.search(effectiveCategory, query).orEmpty()
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .testTag("document-library"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(R.string.library_caption), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Refresh is disabled while a load is in progress, so a second refresh cannot
                    // start until the current one finishes.
                    TextButton(onClick = onRefresh, enabled = !state.loading, modifier = Modifier.testTag("library-refresh")) { Text(stringResource(R.string.library_refresh)) }
                }
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // While a refresh is running, the saved-catalog notice switches to its checking
                // wording. After the refresh it falls back to the plain saved wording.
                if (state.savedCatalog) {
                    Text(
                        stringResource(if (state.loading) R.string.library_saved_checking else R.string.library_saved),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    )
                }
                state.error?.let { error ->
                    Text(stringResource(error.message()), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (state.selectionChanged) Text(stringResource(R.string.library_selection_changed), style = MaterialTheme.typography.bodySmall)
                snapshot?.publishedAt?.let { publishedAt ->
                    Text(
                        stringResource(R.string.library_published, publicationDate(publishedAt)),
                        color = mutedInk, style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(query, { query = it }, label = { Text(stringResource(R.string.library_search)) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("library-search"))
                // The chip row appears only when the catalog has at least one category. A missing
                // catalog or an empty category list hides it.
                if (snapshot?.categories?.isNotEmpty() == true) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // "All" is selected whenever effectiveCategory is null. That includes the
                        // case where the saved category no longer exists.
                        item { FilterChip(effectiveCategory == null, { onCategory(null) }, label = { Text(stringResource(R.string.library_all)) }) }
                        items(snapshot.categories, key = DocumentCategory::id) { category ->
                            FilterChip(effectiveCategory == category.id, { onCategory(category.id) }, label = { Text(category.name) })
                        }
                    }
                }
                when {
                    // At most one status line shows, checked in this order. First, loading with no
                    // catalog. Second, a catalog with no documents at all. Third, a catalog whose
                    // search returned nothing. For example, three documents and a query that
                    // matches none of them gives the no-results text.
                    snapshot == null && state.loading -> Text(stringResource(R.string.library_loading))
                    snapshot?.documents?.isEmpty() == true -> Text(stringResource(R.string.library_empty), modifier = Modifier.testTag("library-empty"))
                    snapshot != null && documents.isEmpty() -> Text(stringResource(R.string.library_no_results))
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
                    // Items are keyed by document id, so rows keep their identity when filtering
                    // changes the list. The snapshot is passed along so each row can look up its
                    // category name.
                    items(documents, key = LibraryDocument::id) { doc -> DocumentItem(doc, onOpen, snapshot) }
                }
            }
        }
    })
}

@Composable
private fun DocumentItem(document: LibraryDocument, onOpen: (LibraryDocument) -> Unit, catalog: DocumentLibrary?) {
    // If categoryId matches no category, or no catalog is present, the lookup yields null and the
    // row leaves out the category line.
    val category = catalog?.categories?.firstOrNull { it.id == document.categoryId }
    Column(Modifier.fillMaxWidth().testTag("library-document-${document.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(document.title, style = MaterialTheme.typography.titleMedium)
        category?.let { Text(it.name, color = mutedInk, style = MaterialTheme.typography.bodySmall) }
        DocumentDetails(document, full = false)
        TextButton(onClick = { onOpen(document) }) { Text(stringResource(R.string.library_open)) }
    }
}
