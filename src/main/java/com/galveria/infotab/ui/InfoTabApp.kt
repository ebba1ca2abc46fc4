/*
 * Hosts the app's navigation graph. It maps string routes to screens, looks up each route's id in
 * the newest catalog and gives screens callbacks that push, pop or reuse back-stack entries. The
 * catalog is read through updated state, so destinations always use the latest one. On every route
 * change the caller learns whether home is showing. Ids are URI-encoded into routes, and an id
 * with no visible match shows the missing-item screen.
 */
package com.galveria.infotab.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.galveria.infotab.R
import com.galveria.infotab.library.LibraryScreen
import com.galveria.infotab.media.VideoScreen
import com.galveria.infotab.model.Catalog
import com.galveria.infotab.updates.UpdatePhase
import com.galveria.infotab.updates.UpdateState

@Composable
fun InfoTabApp(
    catalog: Catalog,
    onRefresh: () -> Unit = {},
    refreshing: Boolean = false,
    offline: Boolean = false,
    appUpdateState: UpdateState = UpdateState(),
    onCheckAppUpdate: () -> Unit = {},
    onDownloadAppUpdate: () -> Unit = {},
    onCancelAppUpdate: () -> Unit = {},
    onInstallAppUpdate: () -> Unit = {},
    installPermissionRequired: Boolean = false,
    onAllowAppInstall: () -> Unit = {},
    appInstallError: String? = null,
    catalogUpdatePending: Boolean = false,
    lastCatalogCheckMillis: Long? = null,
    onSafeCatalogScreenChanged: (Boolean) -> Unit = {},
) {
    // Destination lambdas read this through value, so they see the current catalog rather than the
    // one captured when the graph was first built.
    val latestCatalog = rememberUpdatedState(catalog)
    val navController: NavHostController = key("published-viewer-navigation") { rememberNavController() }
    val entry by navController.currentBackStackEntryAsState()
    // Every change of route string reruns the effect, and it calls the newest callback even if the
    // caller passes a new lambda. While entry is still null, the route is null and the callback
    // gets false.
    val currentOnSafeCatalogScreenChanged by rememberUpdatedState(onSafeCatalogScreenChanged)
    LaunchedEffect(entry?.destination?.route) {
        currentOnSafeCatalogScreenChanged(entry?.destination?.route == "home")
    }

    // With launchSingleTop, tapping a button for the route already on top, such as doctors twice,
    // does not add a second copy.
    fun go(route: String) = navController.navigate(route) { launchSingleTop = true }
    // Reuses a service entry already on the back stack instead of stacking a duplicate.
    fun openService(id: String) {
        val route = "service/${Uri.encode(id)}"
        // popBackStack with inclusive false returns false when no entry has this exact route, and
        // then the service is pushed. Otherwise entries above the existing one are removed.
        if (!navController.popBackStack(route, false)) go(route)
    }
    // A category holding a single service opens that service directly.
    fun openCategory(categoryId: String) {
        // Only visible services are counted. A category with one visible service and several
        // hidden ones opens that service. Zero, or two or more, open the category screen.
        val services = latestCatalog.value.visibleServices().filter { it.categoryId == categoryId }
        if (services.size == 1) openService(services.single().id) else go("category/${Uri.encode(categoryId)}")
    }
    // The return value is ignored, so this does nothing when home is no longer on the stack.
    val home: () -> Unit = { navController.popBackStack("home", false) }
    // When nothing can be popped, navigates to home so the user is not left without a destination.
    val back: () -> Unit = { if (!navController.popBackStack()) go("home") }
    // This single string argument definition is shared by every route that has an id.
    val arg = listOf(navArgument("id") { type = NavType.StringType })

    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            // The update flag is true while the phase is Available, Downloading or Ready. The
            // trailing lambda opens documents.
            HomeScreen(latestCatalog.value, ::openCategory, { go("doctors") }, { go("videos") }, { go("prices") }, { go("about") }, { go("updates") }, appUpdateState.phase in setOf(UpdatePhase.Available, UpdatePhase.Downloading, UpdatePhase.Ready), offline) { go("documents") }
        }
        composable("updates") {
            UpdatesScreen(latestCatalog.value, appUpdateState, onCheckAppUpdate, onDownloadAppUpdate, onCancelAppUpdate, onInstallAppUpdate, installPermissionRequired, onAllowAppInstall, appInstallError, onRefresh, refreshing, offline, back, home, catalogUpdatePending, lastCatalogCheckMillis)
        }
        composable("category/{id}", arg) { backStackEntry ->
            val category = latestCatalog.value.visibleCategories().firstOrNull { it.id == backStackEntry.arguments?.getString("id") }
            if (category == null) MissingScreen(latestCatalog.value, back, home) else CategoryScreen(latestCatalog.value, category, ::openService, back, home)
        }
        composable("service/{id}", arg) { backStackEntry ->
            val service = latestCatalog.value.visibleServices().firstOrNull { it.id == backStackEntry.arguments?.getString("id") }
            if (service == null) MissingScreen(latestCatalog.value, back, home) else ServiceScreen(latestCatalog.value, service, { go("video/${Uri.encode(it)}") }, { go("doctor/${Uri.encode(it)}") }, { go("service-prices/${Uri.encode(it)}") }, back, home)
        }
        composable("doctors") { DoctorsScreen(latestCatalog.value, { go("doctor/${Uri.encode(it)}") }, back, home) }
        composable("doctor/{id}", arg) { backStackEntry ->
            val doctor = latestCatalog.value.visibleDoctors().firstOrNull { it.id == backStackEntry.arguments?.getString("id") }
            if (doctor == null) MissingScreen(latestCatalog.value, back, home) else DoctorScreen(latestCatalog.value, doctor, ::openService, { go("service-prices/${Uri.encode(it)}") }, back, home)
        }
        // Passes null where the service-prices route passes the resolved service.
        composable("prices") { PricesScreen(latestCatalog.value, null, ::openService, back, home) }
        composable("service-prices/{id}", arg) { backStackEntry ->
            val service = latestCatalog.value.visibleServices().firstOrNull { it.id == backStackEntry.arguments?.getString("id") }
            if (service == null) MissingScreen(latestCatalog.value, back, home) else PricesScreen(latestCatalog.value, service, ::openService, back, home)
        }
        composable("videos") { VideoGalleryScreen(latestCatalog.value, { go("video/${Uri.encode(it)}") }, back, home) }
        composable("video/{id}", arg) { backStackEntry ->
            val video = latestCatalog.value.demoOrPublishedVideos().firstOrNull { it.id == backStackEntry.arguments?.getString("id") }
            if (video == null) MissingScreen(latestCatalog.value, back, home) else {
                // Takes the first visible service that lists this video, then the first visible
                // doctor of that service. If either is missing, the doctor callback is null.
                val related = latestCatalog.value.visibleServices().firstOrNull { video.id in it.videoIds }
                val doctor = related?.let { item -> latestCatalog.value.visibleDoctors().firstOrNull { it.id in item.doctorIds } }
                VideoScreen(video, back, doctor?.let { { go("doctor/${Uri.encode(it.id)}") } }, home, latestCatalog.value.isDemo)
            }
        }
        composable("about") { AboutScreen(latestCatalog.value, back, home) }
        composable("documents") { LibraryScreen(latestCatalog.value, back, home) }
    }
}

/**
 * Shared fallback for every id route whose item cannot be found. Its empty content offers a way
 * home.
 */
@Composable private fun MissingScreen(catalog: Catalog, back: () -> Unit, home: () -> Unit) =
    AppScreen(catalog, stringResource(R.string.ui_treatment), back, home) { EmptyContent(home, true) }
