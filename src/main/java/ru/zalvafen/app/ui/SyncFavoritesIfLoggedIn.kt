package ru.zalvafen.app.ui

import androidx.compose.runtime.State

/**
 * Does nothing when logged out. loggedIn is read once, when called.
 */
internal fun syncFavoritesIfLoggedIn(vm: MarketViewModel, stateDelegate: State<UiState>) {
    if (stateDelegate.value.loggedIn) vm.syncFavorites()
}
