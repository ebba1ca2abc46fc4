/*
 * Shows one catalog video: a header with Back, the title, labels and Home, a black player area,
 * and a footer with actions. The player plays a stored local override for this video id and media
 * version if there is one, and otherwise the catalog's published source from VideoSourcePolicy.
 * With neither, a Connect prompt opens the settings panel. SourceSettings saves an https URL or a
 * picked document that has a persisted read grant, or removes the override. It hands the result to
 * a callback that replaces the screen's `local` state and closes the panel. LocalVideoSources
 * keeps overrides in private shared preferences.
 */
package com.galveria.infotab.media

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galveria.infotab.BuildConfig
import com.galveria.infotab.R
import com.galveria.infotab.model.VideoItem
import com.galveria.infotab.ui.Glyph
import com.galveria.infotab.ui.PageHeading
import com.galveria.infotab.ui.PrimaryAction
import com.galveria.infotab.ui.SecondaryAction
import com.galveria.infotab.ui.cardShape
import com.galveria.infotab.ui.mutedInk
import com.galveria.infotab.ui.paleBlue
import com.galveria.infotab.ui.pageBackground
import com.galveria.infotab.ui.softBorder

@Composable
fun VideoScreen(
    video: VideoItem,
    onBack: () -> Unit,
    onDoctor: (() -> Unit)?,
    onHome: () -> Unit,
    isDemo: Boolean
) {
    val context = LocalContext.current
    // Without a media version there is nothing to key a local source on.
    val version = video.mediaVersion?.takeUnless { it.isBlank() }
    // Keyed on id and version, so switching video or media version reloads from preferences.
    // Otherwise `local` changes only through the settings callback. With no version it stays null.
    var local by remember(video.id, version) {
        mutableStateOf(version?.let { LocalVideoSources.load(context, video.id, it) })
    }
    // rememberSaveable keeps the panel open across activity recreation, and the video.id key
    // resets it to closed for a different video.
    var settingsOpen by rememberSaveable(video.id) { mutableStateOf(false) }
    // A local override always wins over the published source. `source` is null only when neither
    // exists.
    val source = local?.uri ?: VideoSourcePolicy.publishedSource(video)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Surface(color = Color.White) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // IntrinsicSize.Max sizes the button to its own label, leaving the weighted title
                // column the remaining width.
                SecondaryAction(stringResource(R.string.media_back), onBack, Modifier.width(IntrinsicSize.Max).testTag("video-back"), Glyph.BACK)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        video.title,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two labels are independent: a demo video with a local override shows
                        // both.
                        if (isDemo) DemoLabel(stringResource(R.string.media_demo))
                        if (local != null) DemoLabel(stringResource(R.string.media_local_demo))
                    }
                }
                SecondaryAction(stringResource(R.string.media_home), onHome, Modifier.width(IntrinsicSize.Max).testTag("video-home"), Glyph.HOME)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // The order matters: an open panel replaces the player even when a source exists. The
            // callback's value, a saved override or null after removal, becomes `local`, which
            // recomputes `source` on the next composition.
            when {
                settingsOpen -> SourceSettings(video, version, local) { saved ->
                    local = saved
                    settingsOpen = false
                }
                // Reached only when there is neither an override nor a published source; Connect
                // opens the same panel as Change source.
                source == null -> MediaMessage(
                    R.string.media_not_connected,
                    R.string.media_not_connected_description
                ) {
                    PrimaryAction(stringResource(R.string.media_connect), { settingsOpen = true }, Modifier.testTag("video-connect"), Glyph.SETTINGS)
                }
                else -> Box(Modifier.fillMaxSize().testTag("video-player")) {
                    MediaPlayerContent(video, source)
                }
            }
        }
        Surface(color = Color.White) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An https source is read through the cache; a document is read directly.
                if (source != null && !VideoSourcePolicy.isDocumentUri(source)) {
                    Text(
                        stringResource(R.string.media_offline_note),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = mutedInk
                    )
                } else {
                    // The spacer takes the note's weight so the buttons stay right-aligned when no
                    // note is shown.
                    Spacer(Modifier.weight(1f))
                }
                // Next doctor appears only when the caller supplies a handler.
                if (onDoctor != null) {
                    SecondaryAction(stringResource(R.string.media_next_doctor), onDoctor, Modifier.width(IntrinsicSize.Max).testTag("video-next-doctor"), Glyph.DOCTOR)
                }
                // Toggles, so pressing it while the panel is open returns to the player without
                // saving anything.
                SecondaryAction(stringResource(R.string.media_change_source), { settingsOpen = !settingsOpen }, Modifier.width(IntrinsicSize.Max).testTag("video-change-source"), Glyph.SETTINGS)
            }
        }
    }
}

/**
 * Small pale-blue rounded tag used for both header labels.
 */
@Composable
private fun DemoLabel(text: String) {
    Surface(color = paleBlue, shape = RoundedCornerShape(8.dp)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Edits the override for one video id and version. Every successful save or removal goes through
 * onChanged. A failure stays in the panel and shows a message instead.
 */
@Composable
private fun SourceSettings(
    video: VideoItem,
    version: String?,
    local: LocalVideoSource?,
    onChanged: (LocalVideoSource?) -> Unit
) {
    val context = LocalContext.current
    // Pre-filled only when the current override is an https URL; a document override starts with
    // an empty field. Saveable, so typed text survives recreation.
    var url by rememberSaveable(video.id, version) {
        mutableStateOf(local?.takeIf { it.kind == VideoSourceKind.HTTPS_URL }?.uri.orEmpty())
    }
    // Holds a string resource id or null. It is not saveable, so a shown error clears on
    // recreation. The invalid-URL id also puts the text field into its error state.
    var message by remember(video.id, version) { mutableStateOf<Int?>(null) }

    // Reports the source only when commit() succeeded. On failure the panel stays open with the
    // save-failed message, and the screen keeps its previous `local`.
    fun store(source: LocalVideoSource) {
        if (LocalVideoSources.save(context, source)) onChanged(source) else message = R.string.media_save_failed
    }

    // OpenDocument returns a content URI, and the persisted grant below lets the screen read it
    // after restarts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled picker returns null and changes nothing.
        if (uri == null || version == null) return@rememberLauncherForActivityResult
        // `&&` short-circuits, so a grant is attempted only for a URI that isDocumentUri accepts.
        // Any exception from takePersistableUriPermission becomes false, and both cases end in the
        // document-failed message.
        val taken = VideoSourcePolicy.isDocumentUri(uri.toString()) && try {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            true
        } catch (_: Exception) {
            false
        }
        // The document is stored under the current video id and version, so it is dropped from
        // view when the media version changes.
        if (taken) store(LocalVideoSource(video.id, version, uri.toString(), VideoSourceKind.DOCUMENT))
        else message = R.string.media_document_failed
    }

    // The card is capped at 760 dp so it does not stretch across wide kiosk screens, and it
    // scrolls when it is taller than the player area.
    Surface(
        modifier = Modifier
            .padding(20.dp)
            .widthIn(max = 760.dp)
            .fillMaxWidth()
            .testTag("video-source-settings"),
        shape = cardShape,
        color = Color.White,
        border = BorderStroke(1.dp, softBorder)
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            PageHeading(
                stringResource(R.string.media_source_settings),
                stringResource(R.string.media_settings_description)
            )
            // Names the kind of the current override, or states that the catalog source is in use.
            Text(
                when (local?.kind) {
                    VideoSourceKind.HTTPS_URL -> stringResource(R.string.media_current_url)
                    VideoSourceKind.DOCUMENT -> stringResource(R.string.media_current_document)
                    null -> stringResource(R.string.media_no_override)
                },
                modifier = Modifier.testTag("video-current-source"),
                style = MaterialTheme.typography.bodyLarge
            )
            // Every stored key needs a version, so without one the panel only explains why and
            // offers no inputs.
            if (version == null) {
                Text(
                    stringResource(R.string.media_no_version),
                    modifier = Modifier.testTag("video-source-message"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = mutedInk
                )
            } else {
                // Typing clears any message. The help text differs in debug builds, matching the
                // debug flag passed to isAllowedUrl on save.
                OutlinedTextField(
                    value = url,
                    onValueChange = {
                        url = it
                        message = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("video-url-field"),
                    label = { Text(stringResource(R.string.media_https_label)) },
                    supportingText = {
                        Text(stringResource(if (BuildConfig.DEBUG) R.string.media_url_help_debug else R.string.media_url_help))
                    },
                    isError = message == R.string.media_invalid_url,
                    singleLine = true
                )
                PrimaryAction(
                    stringResource(R.string.media_save_url),
                    {
                        // Surrounding spaces from a pasted URL are trimmed before both the check
                        // and the save, so the stored value is the trimmed one.
                        val value = url.trim()
                        if (VideoSourcePolicy.isAllowedUrl(value, BuildConfig.DEBUG)) {
                            store(LocalVideoSource(video.id, version, value, VideoSourceKind.HTTPS_URL))
                        } else {
                            message = R.string.media_invalid_url
                        }
                    },
                    Modifier.fillMaxWidth().testTag("video-save-url"),
                    Glyph.CHECK
                )
                Text(
                    stringResource(R.string.media_document_help),
                    style = MaterialTheme.typography.bodyMedium,
                    color = mutedInk
                )
                // The picker is limited to video MIME types.
                SecondaryAction(
                    stringResource(R.string.media_pick_document),
                    { picker.launch(arrayOf("video/*")) },
                    Modifier.fillMaxWidth().testTag("video-pick-document"),
                    Glyph.VIDEO
                )
                // Offered only when an override exists. Success passes null, so the screen falls
                // back to the published source; a failed commit shows the save-failed message.
                if (local != null) {
                    SecondaryAction(
                        stringResource(R.string.media_use_catalog),
                        {
                            if (LocalVideoSources.remove(context, video.id, version)) onChanged(null)
                            else message = R.string.media_save_failed
                        },
                        Modifier.fillMaxWidth().testTag("video-use-catalog"),
                        Glyph.ARROW
                    )
                }
                // Any message (invalid URL, save failure or document failure) is shown in the
                // error colour.
                message?.let {
                    Text(
                        stringResource(it),
                        modifier = Modifier.testTag("video-source-message"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * Local sources live in the app's own preferences under associationKey(id, version), so a new media
 * version finds nothing under its own key.
 */
private object LocalVideoSources {
    private const val PREFERENCES = "video_sources"

    /**
     * Uses the application context, so every caller reads the same private preferences file.
     */
    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns null when no URI is stored or the stored kind is not a known enum name. The id and
     * version stored alongside are read back and must match the requested pair, otherwise the
     * record is ignored.
     */
    fun load(context: Context, id: String, version: String): LocalVideoSource? {
        val key = VideoSourcePolicy.associationKey(id, version)
        val stored = preferences(context)
        val uri = stored.getString("$key.uri", null) ?: return null
        // The kind is matched by enum name; a missing or unknown name yields null rather than an
        // exception.
        val kind = VideoSourceKind.entries.firstOrNull { it.name == stored.getString("$key.kind", null) } ?: return null
        return LocalVideoSource(
            stored.getString("$key.videoId", null).orEmpty(),
            stored.getString("$key.mediaVersion", null).orEmpty(),
            uri,
            kind
        ).takeIf { it.matches(id, version) }
    }

    // commit() reports whether the write reached storage, so a failed save can be shown.
    fun save(context: Context, source: LocalVideoSource): Boolean {
        // All four fields share one key prefix and go into a single edit, so they are committed
        // together.
        val key = VideoSourcePolicy.associationKey(source.videoId, source.mediaVersion)
        return preferences(context).edit()
            .putString("$key.videoId", source.videoId)
            .putString("$key.mediaVersion", source.mediaVersion)
            .putString("$key.uri", source.uri)
            .putString("$key.kind", source.kind.name)
            .commit()
    }

    /**
     * Removes the same four keys that save writes and returns commit()'s result.
     */
    fun remove(context: Context, id: String, version: String): Boolean {
        val key = VideoSourcePolicy.associationKey(id, version)
        return preferences(context).edit()
            .remove("$key.videoId")
            .remove("$key.mediaVersion")
            .remove("$key.uri")
            .remove("$key.kind")
            .commit()
    }
}
