/*
 * Builds a Compose card for app updates from an UpdateState. It reads the state's phase, release,
 * progressBytes and error to draw a fixed header, then release details, then one block of text and
 * buttons chosen by the phase. The card keeps no state of its own. Each button only calls the
 * lambda the caller passed in, so the card changes only when the caller recomposes it with a new
 * state. Install permission and install error come in as separate parameters and matter only in
 * the Ready phase.
 */
package com.galveria.infotab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.R
import com.galveria.infotab.updates.UpdateError
import com.galveria.infotab.updates.UpdatePhase
import com.galveria.infotab.updates.UpdateState

/**
 * Each phase maps to a fixed set of visible controls, and each control carries a test tag, so UI
 * tests can find a button by its tag.
 */
@Composable
fun UpdateCard(
    state: UpdateState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    installPermissionRequired: Boolean,
    onAllowInstall: () -> Unit,
    installError: String?,
) {
    // Available, Downloading and Ready mean a release is on offer. In these phases the card gets a
    // paleTeal background, the header check button is hidden, and the release details below are
    // shown.
    val active = state.phase in listOf(
        UpdatePhase.Available,
        UpdatePhase.Downloading,
        UpdatePhase.Ready,
    )
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("app-update-card"),
        shape = smallCardShape,
        color = if (active) paleTeal else Color.White,
        border = BorderStroke(1.dp, softBorder),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight of 1f gives this column all the width left over, which pushes the
                // check button to the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        stringResource(R.string.update_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.update_current_version, BuildConfig.VERSION_NAME),
                        color = mutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // While the phase is Checking, the button is disabled and relabelled, so this
                // button cannot start a second check until the phase moves on.
                if (!active) TextButton(
                    onClick = onCheck,
                    modifier = Modifier.testTag("check-app-update"),
                    enabled = state.phase != UpdatePhase.Checking,
                ) {
                    Text(
                        stringResource(
                            if (state.phase == UpdatePhase.Checking) R.string.update_checking
                            else R.string.update_check,
                        ),
                    )
                }
            }

            if (active) {
                // With a null release, an active phase shows no version line or notes, only its
                // phase block.
                state.release?.let { release ->
                    Text(
                        stringResource(R.string.update_available, release.versionName),
                        color = teal,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Notes that are empty or whitespace-only are skipped rather than drawn as an
                    // empty text line.
                    if (release.releaseNotes.isNotBlank()) Text(
                        release.releaseNotes,
                        color = mutedInk,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            when (state.phase) {
                // Idle and Checking add nothing below the header; the check button there is the
                // only control.
                UpdatePhase.Idle,
                UpdatePhase.Checking -> Unit
                UpdatePhase.UpToDate -> UpdateDescription(
                    stringResource(R.string.update_current),
                )
                UpdatePhase.Available -> PrimaryAction(
                    stringResource(R.string.update_download),
                    onDownload,
                    Modifier.testTag("download-app-update"),
                )
                UpdatePhase.Downloading -> {
                    // If sizeBytes is missing, zero or negative, the divisor becomes 1, which
                    // avoids dividing by zero. For example, 2,500,000 of 10,000,000 bytes gives
                    // 0.25, shown as 25%.
                    val total = state.release?.sizeBytes?.coerceAtLeast(1) ?: 1
                    // The clamp caps the ratio at 1.0 if more bytes arrive than the release size.
                    // toInt truncates, so 0.999 shows as 99%, not 100%.
                    val progress = (state.progressBytes.toDouble() / total)
                        .coerceIn(0.0, 1.0)
                        .toFloat()
                    Text(
                        stringResource(
                            R.string.update_downloading,
                            (progress * 100).toInt(),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth()
                            .testTag("app-update-progress"),
                    )
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.testTag("cancel-app-update"),
                    ) { Text(stringResource(R.string.update_cancel)) }
                }
                UpdatePhase.Ready -> {
                    UpdateDescription(stringResource(R.string.update_ready))
                    // This second line tells the user whether install permission must be granted
                    // first or the install can go ahead.
                    UpdateDescription(
                        stringResource(
                            if (installPermissionRequired) R.string.update_permission_note
                            else R.string.update_install_note,
                        ),
                    )
                    // A blank installError counts as no error, and the same rule decides below
                    // whether to offer a fresh check.
                    installError?.takeIf(String::isNotBlank)?.let {
                        UpdateDescription(it)
                    }
                    // Exactly one primary action appears: grant the permission, or install.
                    if (installPermissionRequired) PrimaryAction(
                        stringResource(R.string.update_permission_action),
                        onAllowInstall,
                        Modifier.testTag("allow-app-install"),
                    ) else PrimaryAction(
                        stringResource(R.string.update_install),
                        onInstall,
                        Modifier.testTag("install-app-update"),
                    )
                    // Reusing the check-app-update tag is safe here, because Ready is an active
                    // phase and the header check button is hidden. Only one node carries the tag
                    // at a time.
                    if (installError?.isNotBlank() == true) SecondaryAction(
                        stringResource(R.string.update_check),
                        onCheck,
                        Modifier.testTag("check-app-update"),
                    )
                }
                UpdatePhase.Incompatible -> UpdateDescription(
                    stringResource(R.string.update_incompatible),
                )
                UpdatePhase.Error -> {
                    // A null error, or any value not listed, falls to the same unavailable message
                    // that Network uses.
                    val message = when (state.error) {
                        UpdateError.InsufficientSpace -> R.string.update_storage_full
                        UpdateError.Integrity -> R.string.update_invalid_file
                        UpdateError.Storage -> R.string.update_storage_failed
                        UpdateError.Incompatible -> R.string.update_incompatible
                        UpdateError.Network -> R.string.update_unavailable
                        else -> R.string.update_unavailable
                    }
                    UpdateDescription(stringResource(message))
                    // Retry reuses onDownload and is offered only while the state still holds a
                    // release.
                    if (state.release != null) SecondaryAction(
                        stringResource(R.string.update_retry_download),
                        onDownload,
                        Modifier.testTag("retry-app-download"),
                    )
                }
            }
        }
    }
}

/**
 * Shared muted bodyMedium style for every explanatory line in the phase blocks.
 */
@Composable
private fun UpdateDescription(text: String) = Text(
    text,
    color = mutedInk,
    style = MaterialTheme.typography.bodyMedium,
)
