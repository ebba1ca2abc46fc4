/*
 * Runs the app's self-update path end to end under Robolectric against MainActivity. A KioskServer
 * rule records each requested path. The test drives the UI by test tags through these steps: see
 * the update offer, download, have a corrupted file refused, clear that refusal by checking again,
 * download again, go through the unknown-sources settings screen, and finally receive the install
 * intent. The activity's started intents and the package manager are inspected and controlled
 * through Robolectric shadows.
 */
package com.galveria.infotab

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galveria.infotab.host.KioskServer
import com.galveria.infotab.host.PackageHost
import com.galveria.infotab.host.RealSigningInfo
import com.galveria.infotab.host.ShadowMemoryMappedFileDataSource
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfo::class])
class AppUpdateTest {
    /**
     * The lower order makes the server rule the outer one, so it is running before the compose
     * rule launches the activity and its first update check.
     */
    @get:Rule(order = 0)
    val server = KioskServer()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Waits in real time: downloading and verifying the APK run on the IO threads of a busy machine.
    private fun await(condition: () -> Boolean) {
        // 90 seconds expressed in nanoseconds.
        val deadline = System.nanoTime() + 90_000_000_000
        while (!condition()) {
            // On timeout, the message lists every request the server saw and every text in the
            // unmerged semantics tree, to show where the flow stopped.
            check(System.nanoTime() < deadline) {
                "timed out; requests ${server.requests}; on screen " + compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            }
            // waitForIdle lets Compose settle, and the short sleep gives real background threads
            // time between polls.
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * The default matcher repeats the tag, so waitFor(tag) just waits for that node to exist.
     */
    private fun waitFor(tag: String, matcher: SemanticsMatcher = hasTestTag(tag)) =
        await { compose.onAllNodes(hasTestTag(tag) and matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checkDownloadAndInstall() {
        val activity = compose.activity
        // The app starts without permission to request installs, which is what later forces the
        // trip to the settings screen.
        PackageHost.install(activity, canRequestInstalls = false)
        // The expected digest is read from latest.json next to the keystore named by the
        // kiosk.keystore system property. It appears in both the downloaded file's name and the
        // install URI.
        val sha256 = File(File(System.getProperty("kiosk.keystore")).parentFile, "content/updates/latest.json")
            .reader().use { JsonParser.parseReader(it).asJsonObject["sha256"].asString }

        // The update offer comes from a check made without any click, so the test waits for the
        // button's state description.
        waitFor("open-app-updates", SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Update available"))
        compose.onNodeWithTag("open-app-updates").performClick()
        compose.onNodeWithText("Version 0.9.0 is available").assertExists()
        compose.onNodeWithText("Clearer directions and faster document loading.").assertExists()
        compose.onNodeWithTag("download-app-update").performClick()
        waitFor("allow-app-install")
        // The downloaded file lives under filesDir/updates and is named with a number and the
        // expected digest.
        val apk = File(activity.filesDir, "updates/update-12-$sha256.apk")
        assertTrue(apk.isFile)
        compose.onNodeWithText("Allow this app to install updates, then return here.").assertExists()

        // A damaged file is refused; Check for updates drops that refusal, and a fresh download shows none.
        apk.writeBytes(byteArrayOf(0))
        // Installing re-verifies the file on disk, so the single overwritten byte must produce the
        // refusal text.
        compose.onNodeWithTag("allow-app-install").performClick()
        await { compose.onAllNodesWithText("The update file could not be verified.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("check-app-update").performClick()
        waitFor("download-app-update")
        compose.onNodeWithTag("download-app-update").performClick()
        waitFor("allow-app-install")
        compose.onNodeWithText("The update file could not be verified.").assertDoesNotExist()

        // No install permission yet: the app opens the unknown-sources settings and resumes on return.
        compose.onNodeWithTag("allow-app-install").performClick()
        // The click must start the settings screen for a result; the test waits until the app has
        // done so.
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val (settings, requestCode) = shadowOf(activity).nextStartedActivityForResult.let { it.intent to it.requestCode }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.galveria.infotab", settings.dataString)
        // The user allows it and comes back: the host hands the settings screen's result to the app.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The result is dispatched as RESULT_CANCELED, yet the test expects the install to follow,
        // because the permission is now granted.
        activity.activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_CANCELED, null)

        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install URI maps the same updates/ path through the app's content authority, with a
        // read grant flag so the installer can open it.
        assertEquals("content://com.galveria.infotab.app-updates/updates/update-12-$sha256.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Each download makes one metadata request and one APK request, so the startup check and
        // the re-check after the refusal give the same pair twice.
        assertEquals(listOf("/updates/latest.json", "/updates/infotab-12.apk").let { it + it }, server.requests.filter { it.startsWith("/updates/") })
    }
}
