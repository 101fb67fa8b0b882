/*
 * Lays out the main area inside the scaffold padding: a progress bar while the UI state is busy,
 * then a navigation host filling the rest. The host's route table passes the shared view model,
 * nav controller, state holders and callbacks down to each screen. The home and group routes both
 * render FeedRoute, and group also triggers a restore. Profile and wallet are wrapped in Protected
 * with the current state and activity.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import ru.zalvafen.app.MainActivity
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

@Composable
internal fun MarketAppScaffoldContent(
    padding: PaddingValues,
    nav: NavHostController,
    initialRoute: String,
    vm: MarketViewModel,
    uiState: State<UiState>,
    feed: State<List<Listing>>,
    returnHome: () -> Unit,
    applyFeed: (SearchFilter) -> Unit,
    activity: MainActivity,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Reading uiState.value here makes this column recompose whenever busy changes.
        if (uiState.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Remembered on its inputs so recomposition reuses the same builder unless one changes;
        // passing State holders rather than their values keeps these keys steady while state
        // updates.
        val navBuilder: NavGraphBuilder.() -> Unit = remember(vm, uiState, feed, nav, returnHome, applyFeed, activity) {
            {
                composable("home") { FeedRoute(vm, nav, uiState, returnHome, applyFeed, feed, it) }
                // LaunchedEffect keyed on Unit runs restoreGroup once each time this destination
                // enters composition.
                composable("group") {
                    // After process death the seller feed comes back from the saved path.
                    LaunchedEffect(Unit) { vm.restoreGroup() }
                    FeedRoute(vm, nav, uiState, returnHome, applyFeed, feed, it)
                }
                composable("detail") { DetailRoute(vm, nav, uiState, it) }
                composable("search") { SearchRoute(vm, nav, uiState, it) }
                composable("favorites") { MarketListContent(this, it, uiState, vm, nav) }
                composable("login") { LoginContent(this, it, uiState, vm) }
                composable("sell") { SellContent(this, it, uiState, vm, nav) }
                composable("profile") {
                    Protected(uiState.value, activity, vm) {
                        ProfileContent(uiState, vm, nav)
                    }
                }
                composable("wallet") {
                    Protected(uiState.value, activity, vm) { WalletScreen(uiState.value, vm) }
                }
                composable("settings") { SettingsScreen(activity, vm, uiState) }
            }
        }
        // weight(1f) gives the host all height left below the optional progress bar.
        NavHost(
            nav,
            startDestination = initialRoute,
            modifier = Modifier.weight(1f),
            builder = navBuilder,
        )
    }
}
