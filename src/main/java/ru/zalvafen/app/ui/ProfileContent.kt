/*
 * Loads profile data while logged in and shows the profile screen, wiring its callbacks to the
 * login route, a given route or item detail.
 */
package ru.zalvafen.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

@Composable
internal fun ProfileContent(
    state: State<UiState>,
    vm: MarketViewModel,
    nav: NavHostController
) {
    // Restarts when the login or unlocked flag changes, so unlocking reloads the profile.
    LaunchedEffect(state.value.loggedIn, state.value.unlocked) {
        if (state.value.loggedIn) vm.profile()
    }
    ProfileScreen(state.value, vm, { nav.navigate("login") }, { nav.navigate(it) }, { item ->
        vm.detail(item.path, item)
        nav.navigate("detail")
    })
}
