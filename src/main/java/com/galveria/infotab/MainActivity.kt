/*
 * Hosts the kiosk's single activity. It builds the catalog and update view models from
 * repositories made with the application context, and runs a timed catalog refresh loop that lives
 * only while the activity is started. It renders either a loading or retry screen or the full app.
 * Compose reads both view models' state flows in a lifecycle-aware way and sends user actions back
 * to view-model methods. The UI reports through setCanApplyCatalog whether the current screen
 * allows a catalog to be applied, and `pendingCatalog` marks a fetched catalog that is still
 * waiting for that.
 */
package com.galveria.infotab

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galveria.infotab.data.CatalogRepository
import com.galveria.infotab.ui.InfoTabApp
import com.galveria.infotab.ui.PrimaryAction
import com.galveria.infotab.updates.UpdateRepository
import com.galveria.infotab.updates.UpdateViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The factory's initializer runs only when this activity's ViewModelStore has no
     * CatalogViewModel yet, so the repository is created once and the view model outlives
     * configuration changes; it gets the application context rather than the activity.
     */
    private val catalogViewModel: CatalogViewModel by viewModels {
        viewModelFactory { initializer { CatalogViewModel(CatalogRepository(applicationContext)) } }
    }
    /**
     * Same pattern as the catalog view model: one UpdateRepository per retained UpdateViewModel.
     */
    private val updateViewModel: UpdateViewModel by viewModels {
        viewModelFactory { initializer { UpdateViewModel(UpdateRepository(applicationContext)) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Background refreshes while started; a changed catalog is held as pending off home.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity falls below STARTED and starts
            // it again on the next start, so the wait restarts too: with an interval of 300
            // seconds, the first background refresh comes 300 s after each start, not at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The interval is configured in seconds; delay takes milliseconds, hence the
                    // factor of 1000.
                    delay(BuildConfig.CATALOG_REFRESH_INTERVAL_SECONDS * 1000)
                    catalogViewModel.refresh()
                }
            }
        }
        setContent {
            MaterialTheme {
                val state by catalogViewModel.state.collectAsStateWithLifecycle()
                val updateState by updateViewModel.state.collectAsStateWithLifecycle()
                // The install callback, the permission flag and the install error all come from
                // one object derived from the current update state. The same install callback
                // serves both the Install and the Allow actions.
                val updateActions = rememberAppUpdateActions(updateState)
                val catalog = state.catalog
                // No catalog at all yet (not even a cached or demo one): only the loading or retry
                // screen is shown, and Retry calls the same refresh as the background loop.
                if (catalog == null) {
                    CatalogMissing(loading = state.loading, onRetry = catalogViewModel::refresh)
                } else {
                    // Checking for an app update first clears any earlier install error, so a
                    // stale refusal does not linger after a new check. `catalogUpdatePending` is
                    // true whenever a fetched catalog is being held back.
                    InfoTabApp(
                        catalog = catalog,
                        onRefresh = catalogViewModel::refresh,
                        refreshing = state.loading,
                        offline = state.offline,
                        appUpdateState = updateState,
                        onCheckAppUpdate = { updateActions.clearError(); updateViewModel.check() },
                        onDownloadAppUpdate = updateViewModel::download,
                        onCancelAppUpdate = updateViewModel::cancelDownload,
                        onInstallAppUpdate = updateActions.install,
                        installPermissionRequired = updateActions.permissionRequired,
                        onAllowAppInstall = updateActions.install,
                        appInstallError = updateActions.error,
                        catalogUpdatePending = state.pendingCatalog != null,
                        lastCatalogCheckMillis = state.lastCheckedAtMillis,
                        onSafeCatalogScreenChanged = catalogViewModel::setCanApplyCatalog,
                    )
                }
            }
        }
    }
}

/**
 * While loading, only a title is shown. Otherwise an "unavailable" title and a Retry button
 * appear, centred with 24 dp between them.
 */
@Composable
private fun CatalogMissing(loading: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            Text(stringResource(R.string.catalog_loading), style = MaterialTheme.typography.titleLarge)
        } else {
            Text(stringResource(R.string.catalog_unavailable), style = MaterialTheme.typography.titleLarge)
            PrimaryAction(label = stringResource(R.string.catalog_retry), onClick = onRetry)
        }
    }
}
