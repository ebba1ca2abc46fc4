/*
 * Turns a downloaded update into install actions for the UI. Each install call verifies the file,
 * checks the install permission, and then opens either the system installer or the permission
 * screen. When the permission screen returns, the bumped counter reruns the effect, which finishes
 * the install only if the same release is still current. The error and pending key are saveable
 * state. The permission flag is re-read on every resume, and isLaunching stops attempts from
 * overlapping.
 */
package com.galveria.infotab

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galveria.infotab.updates.UpdateInstaller
import com.galveria.infotab.updates.UpdatePhase
import com.galveria.infotab.updates.UpdateState
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Read by the UI at each composition: the two values show the current state, and the two lambdas
 * change it.
 */
internal data class AppUpdateActions(
    val permissionRequired: Boolean,
    val error: String?,
    val install: () -> Unit,
    val clearError: () -> Unit,
)

@Composable
internal fun rememberAppUpdateActions(state: UpdateState): AppUpdateActions {
    val context = LocalContext.current
    val invalidMessage = stringResource(R.string.install_file_invalid)
    val permissionDeniedMessage = stringResource(R.string.install_permission_denied)
    val unavailableMessage = stringResource(R.string.install_not_available)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val installer = remember(context) { UpdateInstaller(context) }
    val scope = rememberCoroutineScope()
    val latestState = rememberUpdatedState(state)
    /**
     * This is a plain remember, so after recreation it is computed again from canInstall rather
     * than restored.
     */
    var permissionRequired by remember { mutableStateOf(!installer.canInstall()) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingKey by rememberSaveable { mutableStateOf<String?>(null) }
    /**
     * This is a counter rather than a flag, so every return from the permission screen gives the
     * effect a new key, even after an earlier return.
     */
    var permissionCheck by rememberSaveable { mutableIntStateOf(0) }
    /**
     * This is not saved, so it is false again after recreation. It makes a second tap return early
     * while a launch is still running.
     */
    var isLaunching by remember { mutableStateOf(false) }
    /**
     * The installer's result is not used here.
     */
    val installResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    /**
     * The result code is ignored, and the effect checks canInstall again itself.
     */
    val permissionResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        permissionCheck++
    }

    /**
     * Re-reads the permission on each ON_RESUME so the flag follows changes made in system
     * settings. The observer is removed when the lifecycle or installer changes, or when this
     * leaves composition.
     */
    DisposableEffect(lifecycle, installer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionRequired = !installer.canInstall()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Back from the permission screen: continue the install that asked for it, if the release is unchanged.
    LaunchedEffect(permissionCheck) {
        // The first composition runs with 0, which must not count as a return.
        if (permissionCheck > 0) {
            val requestedKey = pendingKey
            // This is cleared before retrying so that a later return cannot install again. The
            // retry below does not request the permission, so it never sets the key again.
            pendingKey = null
            permissionRequired = !installer.canInstall()
            // For example, if pendingKey is "42:ab12" and the state now holds version 43, the keys
            // differ and nothing is installed.
            if (requestedKey != null && requestedKey == latestState.value.releaseKey()) {
                // Without requestPermissionIfNeeded, a still-denied permission shows
                // permissionDeniedMessage instead of opening the settings screen again.
                openInstaller(
                    installer = installer,
                    invalidMessage = invalidMessage,
                    permissionDeniedMessage = permissionDeniedMessage,
                    unavailableMessage = unavailableMessage,
                    isLaunching = { isLaunching },
                    setLaunching = { isLaunching = it },
                    setError = { error = it },
                    currentState = latestState,
                    setPermissionRequired = { permissionRequired = it },
                    setPendingKey = { pendingKey = it },
                    installLauncher = installResultLauncher,
                    permissionLauncher = permissionResultLauncher,
                    snapshot = latestState.value
                )
            }
        }
    }

    return AppUpdateActions(
        permissionRequired = permissionRequired,
        error = error,
        install = {
            scope.launch {
                openInstaller(
                    installer = installer,
                    invalidMessage = invalidMessage,
                    permissionDeniedMessage = permissionDeniedMessage,
                    unavailableMessage = unavailableMessage,
                    isLaunching = { isLaunching },
                    setLaunching = { isLaunching = it },
                    setError = { error = it },
                    currentState = latestState,
                    setPermissionRequired = { permissionRequired = it },
                    setPendingKey = { pendingKey = it },
                    installLauncher = installResultLauncher,
                    permissionLauncher = permissionResultLauncher,
                    snapshot = latestState.value,
                    requestPermissionIfNeeded = true
                )
            }
        },
        clearError = {
            error = null
            pendingKey = null
        }
    )
}

/**
 * Verifies the downloaded file for the snapshot's release, then opens the installer or, if
 * allowed, the permission screen. It reports failures through setError and always resets
 * isLaunching when it leaves.
 */
private suspend fun openInstaller(
    installer: UpdateInstaller,
    invalidMessage: String,
    permissionDeniedMessage: String,
    unavailableMessage: String,
    isLaunching: () -> Boolean,
    setLaunching: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    currentState: State<UpdateState>,
    setPermissionRequired: (Boolean) -> Unit,
    setPendingKey: (String?) -> Unit,
    installLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    snapshot: UpdateState,
    requestPermissionIfNeeded: Boolean = false
) {
    // With no release, no file, a phase other than Ready, or a launch already running, it returns
    // without setting an error.
    val release = snapshot.release ?: return
    val apk = snapshot.downloadedFile ?: return
    if (snapshot.phase != UpdatePhase.Ready || isLaunching()) return
    // This is set before verifying, so a call made while verifying stops at the isLaunching check.
    setLaunching(true)
    setError(null)
    try {
        val intent = try {
            installer.verifiedInstallIntent(apk, release)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // This early return still runs the outer finally, which resets isLaunching.
            setError(invalidMessage)
            return
        }
        // The state may have moved on while the file was being verified.
        if (currentState.value.releaseKey() != snapshot.releaseKey() || currentState.value.phase != UpdatePhase.Ready) return
        // Checked again here because the permission may have changed during verification.
        val canInstall = installer.canInstall()
        setPermissionRequired(!canInstall)
        if (canInstall) {
            installLauncher.launch(intent)
        } else if (requestPermissionIfNeeded) {
            // Lets the effect in rememberAppUpdateActions pick up this release when the permission
            // screen returns.
            setPendingKey(snapshot.releaseKey())
            permissionLauncher.launch(installer.permissionIntent())
        } else {
            // Only the retry after the permission screen reaches this branch.
            setError(permissionDeniedMessage)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        setPendingKey(null)
        setError(unavailableMessage)
    } finally {
        // Runs on every exit, including the early returns and cancellation.
        setLaunching(false)
    }
}

// Identifies a release by version code and checksum.
private fun UpdateState.releaseKey(): String? = release?.let { "${it.versionCode}:${it.sha256}" }
