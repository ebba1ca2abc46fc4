/*
 * Runs the activity against the catalog that KioskServer serves over HTTPS from a temporary copy
 * of stubs/content, with one promotion image deleted. The screens therefore show a published
 * catalog with branches, staff, promotions, galleries, links and images, one of which fails to
 * load. The server rule has order 0 and the activity rule order 1, so the server is listening
 * before the app's first fetch. Each test waits for the clinic's name, then taps by tag. Image
 * state is read from the state description that each clinic image exposes. One test rewrites the
 * copy to publish a new revision while the app runs, and the copy is deleted after every test.
 */
package com.galveria.infotab.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galveria.infotab.MainActivity
import com.galveria.infotab.host.KioskServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The screens on the stand-in's published catalog (branches, staff, promotions, links, images), served from a
 * copy of stubs/content that lacks the promotion's image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServedCatalogTest {
    /**
     * JUnit builds a fresh instance for every test, so each test gets its own copy and may modify
     * it.
     */
    private val root = Files.createTempDirectory("served").toFile().also { root ->
        File("stubs/content").copyRecursively(root)
        // With the file gone, the server answers that image with 404, which drives the unavailable
        // placeholder checked below.
        File(root, "images/promo-cleaning.png").delete()
    }

    @get:Rule(order = 0)
    val server = KioskServer(root)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun servedCatalogIsShown() =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Galveria Family Dentistry").fetchSemanticsNodes().isNotEmpty() }

    @After
    fun removeCopy() { root.deleteRecursively() }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().assertIsDisplayed()
    /**
     * Reads the state description of the node tagged clinic-image-<path>. fetchSemanticsNode
     * throws if no node, or more than one, has the tag.
     */
    private fun imageState(path: String) = compose.onNodeWithTag("clinic-image-$path").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
    /**
     * Polls up to ten seconds, because images load asynchronously after the screen appears.
     */
    private fun waitForImage(path: String, state: String) = compose.waitUntil(10_000) { imageState(path) == state }

    @Test
    fun aboutShowsBranchesStaffPromotionsGalleriesLinksAndTheViewer() {
        tap("home-about")
        listOf("Galveria Family Dentistry", "From the clinic website", "Taken from the clinic website on 28.02.2025.", "Branches",
            "3 Park Lane", "+1 555 0110\n+1 555 0111", "Nora Quinn", "Dental hygienist", "Offers", "Spring cleaning",
            "Our work", "Licences", "Useful links", "Book an appointment", "Patient rights").forEach(::shows)
        listOf("branch-harbour", "branch-park", "staff-nora-quinn", "promotion-spring-cleaning").forEach {
            compose.onNodeWithTag(it).assertExists()
        }
        // This catalog has branches, so no separate Address label appears on the about screen.
        compose.onNodeWithText("Address").assertDoesNotExist()
        shows("Licences")
        // Tapping an image opens the viewer, and its Close photo button removes the viewer from
        // the tree.
        tap("clinic-image-images/licence.png")
        compose.onNodeWithText("Close photo").assertIsDisplayed().performClick()
        compose.onNodeWithText("Close photo").assertDoesNotExist()
    }

    @Test
    fun clinicImagesLoadThroughCoilWithAPlaceholderMeanwhileAndWhenUnavailable() {
        tap("home-about")
        waitForImage("images/logo.png", "Image loaded")
        // Below the fold the thumbnail is not requested yet, so it still shows the loading placeholder.
        check(imageState("images/work-before-after.png") == "Loading image…")
        compose.onNodeWithTag("clinic-work-materials").performScrollTo()
        waitForImage("images/work-before-after.png", "Image loaded")
        compose.onNodeWithTag("promotion-spring-cleaning").performScrollTo()
        // The missing file settles on the unavailable state instead of staying on the loading
        // placeholder.
        waitForImage("images/promo-cleaning.png", "Image not available")
        // The server's request log shows the app actually requested the image before giving up.
        check("/images/promo-cleaning.png" in server.requests)
    }

    @Test
    fun serviceShowsImageSourceNoticeWebsiteActionAndWebsitePriceDates() {
        tap("direction-implants")
        listOf("Dental implant", "Implants and surgery", "3", "Fitting the crown", "Dr. Mark Ellis",
            "Taken from the clinic website on 28.02.2025.", "Open on website").forEach(::shows)
        waitForImage("images/service-implants.png", "Image loaded")
        tap("service-prices")
        // Prices copied from the website carry a notice and their own as-of date, shown in
        // day.month.year form.
        listOf("Prices taken from the clinic website on 28.02.2025. Please check them at the reception.", "Website price as of 01.03.2025").forEach(::shows)
        compose.onNodeWithTag("navigate-back").performClick()
        tap("service-doctor-dr-mark-ellis")
        waitForImage("images/doctor-ellis.png", "Image loaded")
    }

    @Test
    fun aRouteToAServiceThatNoLongerExistsLandsOnTheMissingScreen() {
        tap("direction-hygiene")
        shows("Removes plaque and tartar and polishes the teeth.")
        // The next revision drops the service; the periodic refresh keeps it pending off home but stores it.
        val next = JsonParser.parseString(File(root, "catalog/clinic.json").readText()).asJsonObject.apply {
            // Revision 3 is the marker that the stored-file check below looks for.
            addProperty("contentRevision", 3)
            listOf("services", "prices").forEach { list ->
                getAsJsonArray(list).removeAll { (it as JsonObject)["id"].asString.startsWith("cleaning") }
            }
        }
        File(root, "catalog/clinic.json").writeText(next.toString())
        // Advances the main looper's clock by eleven seconds, so time-based work scheduled on it,
        // such as the periodic refresh, runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val stored = File(compose.activity.filesDir, "catalog")
        // listFiles returns null before the folder exists, hence orEmpty. The wait ends once a
        // stored .json file holds revision 3.
        compose.waitUntil(10_000) { stored.listFiles().orEmpty().any { it.name.endsWith(".json") && "\"contentRevision\":3" in it.readText() } }
        // As after the process was killed: the route is restored, the stored catalog is read anew.
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        shows("Page not found")
        shows("This page is no longer available.")
        // "Home" can match several nodes, so the first one is clicked.
        compose.onAllNodesWithText("Home").onFirst().performScrollTo().performClick()
        compose.onNodeWithTag("direction-hygiene").assertExists()
    }
}
