/*
 * Shows the selling screen only to logged-in users; others see a prompt that navigates to the
 * login route.
 */
package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun SellContent(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    state: State<UiState>,
    vm: MarketViewModel,
    nav: NavHostController
) {
    // Checked on each recomposition, so logging in swaps the prompt for the sell screen.
    if (!state.value.loggedIn) LoginRequired { nav.navigate("login") }
    else SellScreen(state.value, vm)
}
