/*
 * Feed screen that also serves as a seller's page. FeedScreen fills ListingGrid's header with a
 * search bar, geography panel and action buttons. When state.groupPath is set, the header shows a
 * seller heading and a way back instead. Errors and the empty-feed text sit under either header.
 * ListingGrid shows listings in two columns, prefetches their images, and shows a "more" button
 * while nextPath is non-null; that button calls vm.refresh(more = true). loadFeed requests the
 * first page.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

/** Первая страница ленты при входе на маршрут. */
internal fun loadFeed(vm: MarketViewModel) = vm.refresh()

@Composable
internal fun FeedScreen(
    state: UiState,
    feed: List<Listing>,
    onRefresh: () -> Unit,
    onForceRefresh: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpen: (Listing) -> Unit,
    onFavorite: (Listing) -> Unit,
    vm: MarketViewModel,
    onSell: () -> Unit,
    onBack: () -> Unit,
    onApplyFilter: (SearchFilter) -> Unit,
) {
    // The field is keyed on the applied filter's query, so it resets whenever the filter changes.
    // Edits stay local until the search is submitted.
    var query by rememberSaveable(state.filter.query) { mutableStateOf(state.filter.query) }
    // The geography panel starts closed and survives configuration changes. It does not depend on
    // the filter.
    var geography by rememberSaveable { mutableStateOf(false) }
    ListingGrid(feed, state.nextPath, { vm.refresh(more = true) }, onOpen, onFavorite, state.busy) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (state.groupPath != null) {
                TextButton(onBack) { Text("← Все объявления") }
                Text("Объявления продавца", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                state.sellerSummary?.let { Text(it, color = inkSoft) }
            } else {
                // Submitting copies only the typed query into the current filter and leaves its
                // other fields unchanged.
                SiteSearchBar(query, { query = it }, { geography = !geography }) { onApplyFilter(state.filter.copy(query = query)) }
                if (geography) SiteGeography(state, vm, { geography = false }, onOpenSearch, onApplyFilter)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SiteButton(onSell) { Text("Разместить объявление") }
                    SiteOutlinedButton(onForceRefresh, enabled = !state.busy) { Text("Обновить") }
                }
            }
            // The retry button calls onRefresh, and the top button calls onForceRefresh. Both are
            // disabled while busy.
            state.error?.let { error ->
                Notice(error)
                TextButton(onRefresh, enabled = !state.busy) { Text("Повторить") }
            }
            // The empty text waits until loading finishes, so a first fetch does not briefly show
            // "no listings".
            if (feed.isEmpty() && !state.busy) Text("Объявлений пока нет", color = muted)
        }
    }
}

@Composable
internal fun ListingGrid(
    items: List<Listing>,
    nextPath: String?,
    more: () -> Unit,
    open: (Listing) -> Unit,
    favorite: (Listing) -> Unit,
    busy: Boolean,
    header: @Composable () -> Unit = {},
) {
    // PrefetchFeedImages uses this grid state to follow the scroll position.
    val grid = rememberLazyGridState()
    // The header takes the grid's first row.
    PrefetchFeedImages(items, grid, headerCount = 1)
    LazyVerticalGrid(
        GridCells.Fixed(2), Modifier.fillMaxSize(), grid,
        contentPadding = PaddingValues(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // maxLineSpan makes the header, and the more button below, fill a whole row of the
        // two-column grid.
        item(span = { GridItemSpan(maxLineSpan) }) { header() }
        // Items are keyed by path, so paths must be unique within items; the lazy grid throws on a
        // duplicate key.
        items(items, key = { it.path }) { item ->
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.dp, line, RoundedCornerShape(12.dp)).clickable { open(item) },
            ) { ListingCardContent(item, busy, favorite, open) }
        }
        if (nextPath != null) item(span = { GridItemSpan(maxLineSpan) }) {
            // The button is disabled while busy, so a second tap cannot start another load of the
            // same next page.
            SiteOutlinedButton(more, Modifier.fillMaxWidth(), enabled = !busy) { Text("Показать ещё") }
        }
    }
}
