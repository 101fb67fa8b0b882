/*
 * Shows the login screen for its navigation destination, using the shared view model.
 */
package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

@Composable
internal fun LoginContent(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    state: State<UiState>,
    vm: MarketViewModel
) {
    // Reading state.value here recomposes this destination whenever the UI state changes.
    LoginScreen(state.value, vm)
}
