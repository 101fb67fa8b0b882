/*
 * Hosts the filter editor, and on apply stores the filter in the view model and returns to a fresh
 * home entry.
 */
package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.SearchRoute(
    vm: MarketViewModel,
    nav: NavHostController,
    state: State<UiState>,
    entry: NavBackStackEntry,
) {
    SearchEditor(
        state = state.value,
        vm = vm,
        apply = { filter -> vm.applyFilter(filter); nav.navigate("home") { popUpTo("home") { inclusive = true } } },
    )
}
