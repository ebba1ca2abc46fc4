/*
 * Builds the updates page inside the AppScreen frame: first the app-update card, then a white
 * bordered card about the catalog materials, then the catalog's source notice. The composable
 * keeps no state of its own. Every value comes in as a parameter and every action goes out through
 * a callback, so the caller changes the page by recomposing it with new values.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galveria.infotab.R
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.updates.UpdateState

import java.text.DateFormat
import java.util.Date

/**
 * The last two parameters default to false and null, so callers that omit them get neither the
 * pending line nor the last-checked line.
 */
@Composable
fun UpdatesScreen(
    catalog: Catalog,
    state: UpdateState,
    onCheckAppUpdate: () -> Unit,
    onDownloadAppUpdate: () -> Unit,
    onCancelAppUpdate: () -> Unit,
    onInstallAppUpdate: () -> Unit,
    installPermissionRequired: Boolean,
    onAllowAppInstall: () -> Unit,
    appInstallError: String?,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    offline: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    catalogUpdatePending: Boolean = false,
    lastCatalogCheckMillis: Long? = null,
) {
    AppScreen(catalog, stringResource(R.string.updates_page_title), onBack, onHome) {
        // The arguments are positional and most are () -> Unit, so swapping two callbacks would
        // still compile while wiring the wrong buttons.
        UpdateCard(
            state,
            onCheckAppUpdate,
            onDownloadAppUpdate,
            onCancelAppUpdate,
            onInstallAppUpdate,
            installPermissionRequired,
            onAllowAppInstall,
            appInstallError,
        )
        // Tests can find this card by its catalog-update-card tag.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("catalog-update-card"),
            shape = smallCardShape,
            color = Color.White,
            border = BorderStroke(1.dp, softBorder),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.updates_materials_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.updates_materials_caption), color = mutedInk, style = MaterialTheme.typography.bodyMedium)
                // The updated-at line always shows, online or offline.
                Text(stringResource(R.string.ui_updated_at, displayDate(catalog.updatedAt)), color = mutedInk, style = MaterialTheme.typography.bodySmall)
                if (offline) {
                    Text(stringResource(R.string.ui_saved_materials), color = mutedInk, style = MaterialTheme.typography.bodySmall)
                }
                // Date(it) reads the value as milliseconds since the epoch, and the result is
                // formatted as a short date and time for the device's default locale and time
                // zone.
                lastCatalogCheckMillis?.let {
                    Text(
                        text = stringResource(
                            R.string.catalog_last_checked,
                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)),
                        ),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (catalogUpdatePending) {
                    Text(
                        text = stringResource(R.string.catalog_update_pending),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button is disabled while refreshing is true, so taps during a running
                // refresh never reach onRefresh. It becomes clickable again once the caller passes
                // refreshing as false.
                TextButton(
                    onClick = onRefresh,
                    enabled = !refreshing,
                    modifier = Modifier.testTag("refresh-catalog"),
                ) {
                    // The button label follows the same refreshing flag, so it switches to the
                    // refreshing text for exactly as long as the button is disabled.
                    Text(
                        stringResource(
                            if (refreshing) R.string.ui_refreshing else R.string.update_materials_action,
                        ),
                    )
                }
            }
        }
        SourceNotice(catalog)
    }
}
