/*
 * Shows the detail screen, asking the view model once to restore its detail data, and sends back
 * presses to the existing home entry.
 */
package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.DetailRoute(
    vm: MarketViewModel,
    nav: NavHostController,
    state: State<UiState>,
    entry: NavBackStackEntry,
) {
    // The Unit key runs this once when the route enters composition, not again on recomposition.
    LaunchedEffect(Unit) { vm.restoreDetail() }
    // Popping up to the non-inclusive "home" entry with launchSingleTop returns to the existing
    // home and does not stack a second one.
    DetailScreen(state = state.value, vm = vm, onBack = { nav.navigate("home") { popUpTo("home"); launchSingleTop = true } })
}
