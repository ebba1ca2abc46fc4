/*
 * Drives the document library through MainActivity against a KioskServer serving a temporary copy
 * of stubs/content, with native graphics so that pages really render. It covers search and
 * category filters, a new served revision that drops an open document, a damaged PDF retried after
 * repair, paging and zoom, a second open from the saved copy, and a doctor's certificate.
 * Downloads and rendering finish asynchronously, so the helpers wait on visible text or on a page
 * image's content description. Requests to the server are counted to tell downloads from cache
 * hits.
 */
package com.galveria.infotab.library

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galveria.infotab.MainActivity
import com.galveria.infotab.host.KioskServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The library jobs from the start, against a copy of the stand-in's content. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryJobsTest {
    /**
     * Each test gets its own copy, so rewriting served files leaves stubs/content unchanged;
     * removeContent deletes the copy.
     */
    private val root = Files.createTempDirectory("kiosk").toFile().also { File("stubs/content").copyRecursively(it) }
    private val library = File(root, "api/v1/public/document-library")
    /**
     * This is the server-side request path of the licence PDF, compared against server.requests to
     * count downloads.
     */
    private val licence = "/documents/library/clinic-licence.pdf"

    @get:Rule(order = 0)
    val server = KioskServer(root)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun removeContent() {
        root.deleteRecursively()
    }

    @Test
    fun listsSearchesFiltersAndFlagsAChangedSelection() {
        openLibrary()
        compose.onNodeWithText("Published: ", substring = true).assertExists()
        val search = compose.onNodeWithTag("library-search")
        // Search ignores case and needs every word to match, so only the sterilisation record is
        // left.
        search.performTextInput("AUTOCLAVE record")
        compose.onNodeWithText("Sterilisation record").assertExists()
        compose.onNodeWithText("Clinic operating licence").assertDoesNotExist()
        // "autoclave plan" combines words from two different documents, so it matches none.
        search.performTextReplacement("autoclave plan")
        compose.onNodeWithText("No documents match your search.").assertExists()
        search.performTextReplacement("")
        // hasClickAction selects the category chip rather than any other node showing the same
        // text.
        compose.onNode(hasText("Premises") and hasClickAction()).performClick()
        compose.onNodeWithText("Waiting room floor plan").assertExists()
        compose.onNodeWithText("Sterilisation record").assertDoesNotExist()
        // Choosing "All" clears the filter before the document is opened.
        compose.onNode(hasText("All") and hasClickAction()).performClick()

        // The JPEG opens through BitmapFactory; the served catalog then drops it while it is open.
        open("9d4f1a60-7c3b-4e2a-8f15-6a7b8c9d0e02")
        awaitPage("Page 1 of 1")
        // Replacing index.json serves revision 4. Idling the main looper moves Robolectric's clock
        // 10 seconds, so scheduled work such as a refresh can run.
        File(library, "revision-4.json").copyTo(File(library, "index.json"), overwrite = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The refresh ends by storing the new catalog; the view model then holds it back.
        val stored = File(compose.activity.filesDir, "document_library")
        // Polls until a stored file under document_library contains revision 4.
        compose.waitUntil(10_000) { stored.listFiles().orEmpty().any { "\"revision\": 4" in it.readText() } }
        // After real time and idling, the viewer must still show page 1 of the old document.
        Thread.sleep(1000)
        compose.waitForIdle()
        compose.onNodeWithText("Page 1 of 1").assertExists()
        // Leaving the viewer applies the held revision, so the notice shows and the dropped
        // document is gone from the list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        awaitText("The document you had open has changed or was removed.")
        compose.onNodeWithText("Sterilisation record").assertDoesNotExist()
    }

    @Test
    fun opensAPdfRetriesADamagedFileAndPagesThrough() {
        val served = File(root, licence)
        val original = served.readBytes()
        // One extra zero byte changes both size and hash, so the first download is reported as
        // damaged.
        served.appendBytes(byteArrayOf(0))
        openLibrary()
        open("9d4f1a60-7c3b-4e2a-8f15-6a7b8c9d0e01")
        awaitText("The file is damaged or incomplete.")
        // Restoring the original bytes lets "Try again" succeed with a fresh download.
        served.writeBytes(original)
        compose.onNodeWithText("Try again").performClick()
        val number = compose.onNodeWithTag("library-page-number")
        awaitPage("Page 1 of 2")
        // Previous is disabled on the first page, and next on the last.
        compose.onNodeWithTag("library-page-previous").assertIsNotEnabled()
        compose.onNodeWithTag("library-page-next").performClick()
        awaitPage("Page 2 of 2")
        compose.onNodeWithTag("library-page-next").assertIsNotEnabled()
        compose.onNodeWithTag("library-zoom-in").performClick()
        // One zoom-in enables zoom out, and one zoom-out returns to the lowest level, which
        // disables it again.
        compose.onNodeWithText("Zoom out").assertIsEnabled().performClick()
        compose.onNodeWithText("Zoom out").assertIsNotEnabled()
        compose.onNodeWithTag("library-page-previous").performClick()
        number.assertTextEquals("Page 1 of 2")

        // A second open comes from the cache: no new download, and the note says so.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        open("9d4f1a60-7c3b-4e2a-8f15-6a7b8c9d0e01")
        awaitText("Opened from saved copy.")
        awaitPage("Page 1 of 2")
        // Exactly two requests are made, for the damaged download and the retry; the reopening
        // makes none.
        assertEquals(2, server.requests.count { it == licence })
    }

    @Test
    fun opensADoctorsCertificate() {
        awaitText("Implants and surgery")
        compose.onNodeWithTag("home-doctors").performClick()
        compose.onNodeWithTag("doctor-dr-anna-morel").performClick()
        // performScrollTo brings the certificate entry into view before it is clicked.
        compose.onNodeWithTag("doctor-certificate-5f1c2a7e-3b4d-4e8f-9a01-2b3c4d5e6f70").performScrollTo().performClick()
        awaitPage("Page 1 of 2")
        compose.onNodeWithTag("library-page-next").performClick()
        awaitPage("Page 2 of 2")
        compose.onNodeWithTag("certificate-close").performClick()
        compose.onNodeWithTag("certificate-viewer").assertDoesNotExist()
        // The certificate is downloaded once while it is viewed and paged.
        assertEquals(1, server.requests.count { it == "/documents/certificates/morel-orthodontics.pdf" })
    }

    private fun openLibrary() {
        compose.onNodeWithTag("home-documents").performClick()
        awaitText("Clinic operating licence")
    }

    private fun open(id: String): SemanticsNodeInteraction =
        compose.onNode(hasText("Open") and hasAnyAncestor(hasTestTag("library-document-$id"))).performClick()

    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // A page's image carries its number once it has been rendered.
    private fun awaitPage(number: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(number)).fetchSemanticsNodes().isNotEmpty() }
}
