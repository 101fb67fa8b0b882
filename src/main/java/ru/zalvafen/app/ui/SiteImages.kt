/*
 * Builds photo URLs from listing paths, shows single photos in Compose through Coil, and warms
 * Coil's cache ahead of scrolling. Feed prefetch watches the grid's last visible index and
 * enqueues cell-sized requests for the paths ImagePrefetchPlan returns. Gallery prefetch enqueues
 * full-size requests for the two pages after the current one. Both keep a per-list set of already
 * queued URLs and dispose their requests when the list changes or leaves composition. SitePhoto
 * draws one photo with a spinner and a tap-to-retry overlay, restarting the load by bumping a key.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Scale
import coil.size.Size
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import ru.zalvafen.app.data.ImagePrefetchPlan
import ru.zalvafen.app.data.ListingImages
import ru.zalvafen.app.domain.Listing

/**
 * Returns null when ListingImages.uploadPath gives null; otherwise trailing slashes are trimmed
 * from the base and the upload path is appended unchanged.
 */
internal fun photoUrl(path: String): String? = ListingImages.uploadPath(path)?.let { photoBase.trimEnd('/') + it }

/** Адрес фотохостинга, читается один раз. */
private val photoBase = System.getProperty("zalvafen.photos", "https://listings.example/")

@Composable
internal fun PrefetchFeedImages(items: List<Listing>, state: LazyGridState, headerCount: Int) {
    val context = LocalContext.current
    val imageLoader = Coil.imageLoader(context)
    // Takes 42dp off the screen width and splits the rest between two columns, then converts to
    // pixels: a 402dp screen gives 180dp, which is 473px at density 2.625. coerceAtLeast(1) keeps
    // screens narrower than 42dp from producing a zero or negative size.
    val cellSizePx = with(LocalDensity.current) {
        ((LocalConfiguration.current.screenWidthDp - 42) / 2f).dp.roundToPx()
    }.coerceAtLeast(1)
    // Keyed on items, so a new list starts with an empty set and its URLs can be queued again,
    // while recompositions keep the same set.
    val queued = remember(items) { mutableSetOf<String>() }
    val requests = remember(items) { mutableListOf<Disposable>() }
    // Cancels every request this list enqueued, whether the list is replaced or the composable
    // leaves.
    DisposableEffect(items) { onDispose { requests.forEach { it.dispose() } } }
    LaunchedEffect(items, state, cellSizePx) {
        // Emits -1 until items are laid out, and the filter drops that value. distinctUntilChanged
        // skips scroll frames where the last visible index is unchanged.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .filter { it >= 0 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                for (path in ImagePrefetchPlan.feed(items, lastVisible, headerCount)) {
                    val url = photoUrl(path) ?: continue
                    // add returns false for a URL already in the set, so each URL is enqueued at
                    // most once per list.
                    if (!queued.add(url)) continue
                    requests += imageLoader.enqueue(
                        ImageRequest.Builder(context)
                            .data(url)
                            .size(cellSizePx, cellSizePx)
                            .scale(Scale.FILL)
                            .build(),
                    )
                }
            }
    }
}

// Prefetches the originals of the next two gallery pages after the current one.
@Composable
internal fun PrefetchGalleryImages(paths: List<String>, current: Int) {
    val context = LocalContext.current
    val imageLoader = Coil.imageLoader(context)
    val requests = remember(paths) { mutableListOf<Disposable>() }
    val queued = remember(paths) { mutableSetOf<String>() }
    DisposableEffect(paths) { onDispose { requests.forEach { it.dispose() } } }
    LaunchedEffect(paths, current) {
        // With five paths and current 1, this queues indices 2 and 3. On the last page the list is
        // empty. Going back to an earlier page re-runs the effect, but the queued set skips URLs
        // already requested.
        for (path in paths.drop(current + 1).take(2)) {
            val url = photoUrl(path) ?: continue
            if (!queued.add(url)) continue
            requests += imageLoader.enqueue(
                ImageRequest.Builder(context).data(url).size(Size.ORIGINAL).build(),
            )
        }
    }
}

@Composable
internal fun SitePhoto(
    path: String,
    description: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    background: Color = Color(0xFFEDF2EF),
) {
    // Bumping retryKey resets loading and error, because their remember blocks are keyed on it,
    // and the key block below recreates AsyncImage so Coil starts a new request.
    var retryKey by remember(path) { mutableIntStateOf(0) }
    // Starts true so the spinner shows before Coil's first callback arrives.
    var loading by remember(path, retryKey) { mutableStateOf(true) }
    var error by remember(path, retryKey) { mutableStateOf(false) }
    val url = remember(path) { photoUrl(path) }

    Box(
        modifier = modifier.background(background),
        contentAlignment = Alignment.Center,
    ) {
        // With no usable URL, a placeholder text is shown and no request is made.
        if (url == null) {
            Text("Нет фото", color = muted, style = MaterialTheme.typography.bodySmall)
        } else {
            key(path, retryKey) {
                AsyncImage(
                    model = url,
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = scale,
                    onLoading = {
                        loading = true
                        error = false
                    },
                    onSuccess = {
                        loading = false
                        error = false
                    },
                    onError = {
                        loading = false
                        error = true
                    },
                )
            }
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            if (error) {
                // The column fills the box, so a tap anywhere on the failed photo retries it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { retryKey++ }
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Фото не загрузилось", color = muted, style = MaterialTheme.typography.bodySmall)
                    Text("Повторить", color = emerald, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
