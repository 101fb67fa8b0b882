/*
 * Shows the listing grid to logged-in users and a login prompt otherwise, with favorites collected
 * from the view model.
 */
package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun MarketListContent(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    state: State<UiState>,
    vm: MarketViewModel,
    nav: NavHostController
) {
    // Keyed on loggedIn, so favorites sync again each time the login status flips.
    LaunchedEffect(state.value.loggedIn) { syncFavoritesIfLoggedIn(vm, state) }
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // A group item is loaded through vm.group and opens "group"; any other item is loaded through
    // vm.detail and opens "detail", so the view model holds the item before navigation.
    if (!state.value.loggedIn) LoginRequired { nav.navigate("login") }
    else ListingGrid(favorites, null, {}, { item -> if (item.group) { vm.group(item.path); nav.navigate("group") } else { vm.detail(item.path, item); nav.navigate("detail") } }, vm::favorite, state.value.busy)
}
