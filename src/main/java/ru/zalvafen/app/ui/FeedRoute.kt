/*
 * Connects the feed screen to the view model and navigation. It starts a feed load once on entry,
 * then turns each screen callback into a view model call, followed where needed by a route change.
 */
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
    state: State<UiState>,
    returnHome: () -> Unit,
    applyFeed: (SearchFilter) -> Unit,
    feed: State<List<Listing>>,
    entry: NavBackStackEntry,
) {
    // Keyed on Unit, so the load runs once per entry into composition.
    LaunchedEffect(Unit) { loadFeed(vm) }
    // Both refresh callbacks call the same vm.refresh(). onSell reads state.value at click time,
    // so a user who is logged out at that moment goes to "login" instead of "sell".
    FeedScreen(
        state = state.value,
        feed = feed.value,
        onRefresh = { vm.refresh() },
        onForceRefresh = { vm.refresh() },
        onOpenSearch = { nav.navigate("search") },
        onOpen = { item ->
            if (item.group) {
                // The view model is updated before navigating, so the group route has its data
                // selected when it opens.
                vm.group(item.path)
                nav.navigate("group") { launchSingleTop = true }
            } else {
                // Detail gets both the path and the tapped item, then a new "detail" entry is
                // pushed.
                vm.detail(item.path, item)
                nav.navigate("detail")
            }
        },
        onFavorite = remember(vm) { vm::favorite },
        vm = vm,
        onSell = { nav.navigate(if (state.value.loggedIn) "sell" else "login") },
        onBack = returnHome,
        onApplyFilter = applyFeed,
    )
}
