/*
 * Syncs favorites only for a logged-in state.
 */
package ru.zalvafen.app.ui

import androidx.compose.runtime.State

internal fun syncFavoritesIfLoggedIn(vm: MarketViewModel, state: State<UiState>) {
    // Reads state.value at call time, so the check uses the current login status.
    if (state.value.loggedIn) vm.syncFavorites()
}
