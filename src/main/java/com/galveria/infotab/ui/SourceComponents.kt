/*
 * Renders two source-related pieces of UI: a button that opens an external link and a notice card
 * that states when a catalog's source material was captured. WebsiteAction checks the URL on each
 * click. It keeps a remembered failure flag that shows an inline "unavailable" message under the
 * button. SourceNotice draws nothing for a catalog without a source, and otherwise picks a general
 * or price-specific message.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog

import java.net.URI

@Composable
fun WebsiteAction(url: String, label: String = stringResource(R.string.ui_open_source), modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    // Keyed by url, so passing a different url recreates the state and clears any earlier failure
    // message.
    var failed by remember(url) { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        SecondaryAction(label, onClick = {
            // Only https links with a host and no user info are opened; anything else is reported as unavailable.
            failed = try {
                val uri = URI(url)
                val safe = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
                if (!safe) true else {
                    uriHandler.openUri(url)
                    false
                }
            } catch (_: Throwable) {
                true
            }
        })
        // The message stays until a later click passes the checks and opens the link, which sets
        // failed back to false.
        if (failed) {
            Text(
                stringResource(R.string.ui_link_unavailable),
                style = MaterialTheme.typography.bodySmall,
                color = mutedInk,
            )
        }
    }
}

@Composable
fun SourceNotice(catalog: Catalog, prices: Boolean = false) {
    // Returns before composing anything when the catalog has no source.
    val source = catalog.source ?: return
    NoticeCard(
        stringResource(R.string.ui_website_materials),
        stringResource(
            if (prices) R.string.ui_price_source_notice else R.string.ui_source_notice,
            displayDate(source.capturedAt)
        ),
    )
}
