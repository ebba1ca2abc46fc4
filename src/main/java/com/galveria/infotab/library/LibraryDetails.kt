/*
 * Renders a library document's metadata as a vertical stack of text lines, and adds two helpers:
 * one turns a publication timestamp into display text, the other maps a LibraryError to a string
 * resource id. DocumentDetails reads only from the given LibraryDocument and its file. It skips
 * optional fields that are null or blank, and the full flag decides whether the description and
 * source link are added.
 */
package com.galveria.infotab.library

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.R
import com.galveria.infotab.ui.WebsiteAction
import com.galveria.infotab.ui.displayDate
import com.galveria.infotab.ui.mutedInk
import java.time.OffsetDateTime

@Composable
internal fun DocumentDetails(document: LibraryDocument, full: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Only the exact value "application/pdf" is labelled PDF, so any other content type,
        // including a PDF type with parameters, falls to the image label.
        val type = if (document.file.contentType == "application/pdf") "PDF" else stringResource(R.string.library_image)
        Text(stringResource(R.string.library_file_details, type, Formatter.formatFileSize(LocalContext.current, document.file.sizeBytes)), color = mutedInk, style = MaterialTheme.typography.bodySmall)
        // Unlike the document number below, a blank edition is not hidden but shown with a
        // placeholder text.
        val editionLabel = if (document.edition.isBlank()) stringResource(R.string.library_edition_missing) else stringResource(R.string.library_edition, document.edition)
        Text(editionLabel, style = MaterialTheme.typography.bodyMedium)
        if (document.documentNumber.isNotBlank()) {
            Text(stringResource(R.string.library_number, document.documentNumber), style = MaterialTheme.typography.bodyMedium)
        }
        document.documentDate?.let {
            Text(stringResource(R.string.library_document_date, displayDate(it)), style = MaterialTheme.typography.bodySmall)
        }
        document.verifiedAt?.let {
            Text(stringResource(R.string.library_verified, displayDate(it)), style = MaterialTheme.typography.bodySmall)
        }
        // When full is false, the view stays compact: the description and the source link are left
        // out.
        if (full) {
            if (document.description.isNotBlank()) {
                Text(document.description, style = MaterialTheme.typography.bodyMedium)
            }
            document.sourceUrl?.let { WebsiteAction(it, stringResource(R.string.library_source)) }
        }
    }
}

// Falls back to the raw value when it is not an ISO offset date-time.
internal fun publicationDate(value: String): String {
    return runCatching {
        // The date is taken in the value's own offset, not converted to UTC, then passed on as an
        // ISO year-month-day string.
        displayDate(OffsetDateTime.parse(value).toLocalDate().toString())
    }.getOrElse { value }
}

/**
 * As a when expression without else, this must cover every LibraryError, so a new case needs a
 * branch here; Catalog and UntrustedUrl share one message.
 */
internal fun LibraryError.message(): Int = when (this) {
    LibraryError.Catalog,
    LibraryError.UntrustedUrl -> R.string.library_error_catalog
    LibraryError.Network -> R.string.library_error_network
    LibraryError.Space -> R.string.library_error_space
    LibraryError.Integrity -> R.string.library_error_file
    LibraryError.Storage -> R.string.library_error_storage
    LibraryError.Unavailable -> R.string.library_error_unavailable
    LibraryError.Render -> R.string.library_error_render
}
