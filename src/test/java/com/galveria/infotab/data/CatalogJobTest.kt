/*
 * Runs MainActivity under Robolectric against a KioskServer that serves a temporary copy of
 * stubs/content. It first checks that the served catalog appears on the home screen and is saved
 * under filesDir/catalog with revision 2. It then rewrites the served file with revision 3 and a
 * new clinic name, and requests a refresh from the app-updates screen. There it expects a pending
 * notice and no new name; the new name appears only after navigating home. Rule order 0 and 1
 * starts the server before the activity, so the content is already served when MainActivity first
 * loads.
 */
package com.galveria.infotab.data

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galveria.infotab.MainActivity
import com.galveria.infotab.R
import com.galveria.infotab.host.KioskServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** The catalog job through MainActivity and the stand-in server, on a copy of its content. */
@RunWith(RobolectricTestRunner::class)
class CatalogJobTest {
    @get:Rule(order = 0)
    val server = KioskServer(Files.createTempDirectory("content").toFile().also { File("stubs/content").copyRecursively(it) })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun removeCopy() {
        server.root.deleteRecursively()
    }

    @Test
    fun servedCatalogIsShownThenAChangeIsHeldAwayFromHomeAndAppliedOnReturn() {
        await("Galveria Family Dentistry")
        listOf("Implants and surgery", "Hygiene").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("From the clinic website", substring = true).assertIsDisplayed()
        // single() fails unless exactly one file was cached, so a second saved catalog would also
        // fail the test.
        val cached = File(compose.activity.filesDir, "catalog").listFiles().orEmpty().single()
        assertEquals(2L, CatalogParser.parse(cached.readText()).contentRevision)

        compose.onNodeWithTag("open-app-updates").performClick()
        val served = File(server.root, "catalog/clinic.json")
        // String.replace changes nothing unless the stub has exactly this spacing, in which case
        // the revision would stay at 2.
        served.writeText(served.readText().replace("\"contentRevision\": 2", "\"contentRevision\": 3")
            .replace("Galveria Family Dentistry", "Galveria Dentistry by the Park"))
        compose.onNodeWithTag("refresh-catalog").performClick()
        await(compose.activity.getString(R.string.catalog_update_pending))
        compose.onNodeWithText(compose.activity.getString(R.string.catalog_last_checked, ""), substring = true).assertIsDisplayed()
        // The new name must not be shown anywhere while the app is away from home, even though the
        // refresh found it.
        assertEquals(0, compose.onAllNodes(hasText("Galveria Dentistry by the Park")).fetchSemanticsNodes().size)

        compose.onNodeWithTag("navigate-home").performClick()
        await("Galveria Dentistry by the Park")
    }

    private fun await(text: String) {
        // Substring matching lets a longer line that contains the text count, and waitUntil fails
        // after 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
