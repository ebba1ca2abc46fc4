/*
 * Lists a doctor's certificates, with image certificates in a gallery and one card per PDF
 * document, and opens a full-screen viewer for the chosen PDF. DoctorCertificates holds the
 * selected id, and the dialog's onClose clears it. The viewer opens the file through a
 * PublishedDocumentSource as a lease and shows download progress while it loads. It then hands the
 * open file to DocumentPageView with a page renderer, and closes the lease when the dialog leaves
 * composition or a retry restarts loading.
 */
package com.galveria.infotab.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galveria.infotab.R
import com.galveria.infotab.library.DocumentLease
import com.galveria.infotab.library.DocumentPageRenderer
import com.galveria.infotab.library.DocumentPageView
import com.galveria.infotab.library.LibraryError
import com.galveria.infotab.library.LibraryException
import com.galveria.infotab.library.PublishedDocumentSource
import com.galveria.infotab.library.PublishedDocumentStore
import com.galveria.infotab.library.RenderedPage
import com.galveria.infotab.library.message
import com.galveria.infotab.model.Doctor
import com.galveria.infotab.model.DoctorCertificate
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Lets an enclosing scope supply the document source; with the null default, DoctorCertificates
 * creates its own PublishedDocumentStore.
 */
val LocalCertificateSource = staticCompositionLocalOf<PublishedDocumentSource?> { null }

@Composable
fun DoctorCertificates(doctor: Doctor) {
    // Keyed by doctor.id, so showing a different doctor starts with no selection; being saveable,
    // the open viewer survives configuration changes.
    var selectedId by rememberSaveable(doctor.id) { mutableStateOf<String?>(null) }
    // The application context is used so the remembered store does not keep an Activity alive.
    val context = LocalContext.current.applicationContext
    val source = LocalCertificateSource.current ?: remember(context) { PublishedDocumentStore(context) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionHeading(stringResource(R.string.ui_certificates))
        // The gallery appears only when there are image paths, while PDF cards follow for each
        // document.
        if (doctor.certificatePaths.isNotEmpty()) ImageGallery(doctor.certificatePaths, stringResource(R.string.ui_certificates), Modifier.testTag("doctor-certificates"), documents = true)
        doctor.certificateDocuments.forEach { certificate ->
            val size = stringResource(R.string.certificate_pdf_size, Formatter.formatFileSize(context, certificate.file.sizeBytes))
            ActionCard(certificate.title, size, Glyph.INFO, { selectedId = certificate.id }, Modifier.fillMaxWidth().testTag("doctor-certificate-${certificate.id}"))
        }
    }
    // The dialog exists only while selectedId matches a document in the current list.
    doctor.certificateDocuments.firstOrNull { it.id == selectedId }?.let { certificate ->
        CertificateViewerDialog(certificate = certificate, source = source, onClose = { selectedId = null })
    }
}

@Composable
fun CertificateViewerDialog(
    certificate: DoctorCertificate,
    source: PublishedDocumentSource,
    onClose: () -> Unit,
    renderer: suspend (File, String, Int, Int, Int, Int) -> RenderedPage = DocumentPageRenderer::render,
) {
    // Retry increments this counter, and because it is a produceState key, each increment restarts
    // loading from scratch.
    var attempt by remember(certificate.file) { mutableIntStateOf(0) }
    // The producer coroutine is cancelled and relaunched whenever the file, source or attempt
    // changes.
    val state by produceState(CertificateState(), certificate.file, source, attempt) {
        // Resetting first makes a retry show progress again instead of the previous error.
        value = CertificateState()
        var opened: DocumentLease? = null
        try {
            // Progress is applied by launching into the producer scope, and only the received
            // count is changed, so the loading layout stays in place.
            opened = source.open(certificate.file) { received -> launch { value = value.copy(received = received) } }
            // If cancellation arrived while open was finishing, this throws before the state is
            // published, and the finally block still closes the lease.
            ensureActive()
            // Setting received to the full size marks the download complete alongside the opened
            // file.
            value = CertificateState(file = opened, received = certificate.file.sizeBytes)
            // Keep the lease open until the dialog leaves composition or the keys change.
            awaitCancellation()
        } catch (cause: CancellationException) {
            // Rethrown so that leaving composition or changing keys is never shown as a load
            // error.
            throw cause
        } catch (cause: Exception) {
            // A LibraryException keeps its own reason, any other IOException becomes Storage, and
            // every other failure becomes Catalog.
            value = CertificateState(error = (cause as? LibraryException)?.reason ?: if (cause is IOException) LibraryError.Storage else LibraryError.Catalog)
        } finally {
            // The lease is null when open threw, in which case there is nothing to close.
            opened?.close()
        }
    }
    // Turning off the platform default width lets the viewer fill the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp).testTag("certificate-viewer"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(certificate.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    TextButton(onClose, modifier = Modifier.testTag("certificate-close")) { Text(stringResource(R.string.certificate_close)) }
                }
                when {
                    // An error takes precedence, so after a failure only the message and Retry are
                    // shown.
                    state.error != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(checkNotNull(state.error).message()), modifier = Modifier.testTag("certificate-error"))
                        Button({ attempt += 1 }, modifier = Modifier.testTag("certificate-retry")) { Text(stringResource(R.string.library_retry)) }
                    }
                    state.file != null -> {
                        // Tells the user the document came from the cached copy.
                        if (state.file?.fromCache == true) Text(stringResource(R.string.library_cached_file), style = MaterialTheme.typography.bodySmall)
                        DocumentPageView(checkNotNull(state.file), certificate.file, modifier = Modifier.weight(1f).fillMaxWidth(), renderer = renderer)
                    }
                    else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                        // For example, 512000 of 1024000 bytes gives 0.5 and shows 50%, and
                        // overshooting progress is clamped to 1.
                        val fraction = (state.received.toFloat() / certificate.file.sizeBytes.toFloat()).coerceIn(0f, 1f)
                        LinearProgressIndicator({ fraction }, modifier = Modifier.fillMaxWidth())
                        Text(stringResource(R.string.library_downloading, (fraction * 100).toInt()))
                        // Closing removes the dialog, which cancels the producer and closes any
                        // lease.
                        OutlinedButton(onClose) { Text(stringResource(R.string.library_cancel)) }
                    }
                }
            }
        }
    }
}
