package ru.zalvafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

@Composable
fun AnimatedContentScope.FeedRoute(
    vm: MarketViewModel,
    nav: NavHostController,
    stateDelegate: State<UiState>,
    returnHome: () -> Unit,
    applyFeed: (SearchFilter) -> Unit,
    feedDelegate: State<List<Listing>>,
    entry: NavBackStackEntry,
) {
    // Runs once when this route enters composition, not on recomposition. It runs again only after
    // the route leaves composition and comes back.
    LaunchedEffect(Unit) { loadFeed(vm) }
    // onSell reads loggedIn when clicked, not when composed, so a later login is honoured. Users
    // who are logged out go to "login".
    FeedScreen(
        state = stateDelegate.value,
        feed = feedDelegate.value,
        onRefresh = { vm.refresh() },
        onForceRefresh = { vm.refresh() },
        onOpenSearch = { nav.navigate("search") },
        onOpen = { l ->
            if (l.group) {
                vm.group(l.path)
                // launchSingleTop stops a second "group" entry being pushed when one is already on
                // top.
                nav.navigate("group") { launchSingleTop = true }
            } else {
                // The route string carries no path, so the listing reaches the detail screen only
                // through this call.
                vm.detail(l.path, l)
                nav.navigate("detail")
            }
        },
        onFavorite = remember(vm) { vm::favorite },
        vm = vm,
        onSell = { nav.navigate(if (stateDelegate.value.loggedIn) "sell" else "login") },
        onBack = returnHome,
        onApplyFilter = applyFeed,
    )
}
