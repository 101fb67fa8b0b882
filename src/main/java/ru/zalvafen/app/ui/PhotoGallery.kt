/*
 * Shows a list of photo paths as a swipeable 4:3 gallery on a black background, and opens a
 * full-screen dialog with a second pager and a thumbnail strip. The inline pager and the dialog
 * pager share only a starting page. When the dialog opens, it starts on the inline pager's current
 * page. When it closes, the inline pager jumps to whatever page the dialog reached. Each pager
 * passes its current page to PrefetchGalleryImages. ProfilePhoto is a separate fixed-size
 * clickable thumbnail.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
fun PhotoGallery(images: List<String>, title: String) {
    // Returning here, before any remember call, guarantees that both pagers below always have a
    // page count of at least one.
    if (images.isEmpty()) { Notice("Фотографии не добавлены"); return }
    val pager = rememberPagerState { images.size }
    val scope = rememberCoroutineScope()
    // Saved with rememberSaveable, so an open dialog stays open across configuration changes.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    PrefetchGalleryImages(images, pager.currentPage)
    Box(
        Modifier.fillMaxWidth().aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(16.dp)).background(Color.Black),
    ) {
        // Captions are 1-based: page 0 of 5 images gives "фото 1 из 5".
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            SitePhoto(
                path = images[page],
                description = "$title · фото ${page + 1} из ${images.size}",
                modifier = Modifier.fillMaxSize().clickable { fullscreen = true },
                scale = ContentScale.Fit,
                background = Color.Black,
            )
        }
        // With a single photo, the counter is hidden and tapping the photo is the only way to open
        // the dialog.
        if (images.size > 1) Text(
            "${pager.currentPage + 1} / ${images.size}  📷",
            color = Color.White, modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp)
                .background(Color(0x99000000), RoundedCornerShape(16.dp))
                .clickable { fullscreen = true }.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
    if (fullscreen) {
        // The initial page is read only when this state is first created. For example, if the
        // inline pager is on index 2, the dialog opens on index 2 and shows "3 / 5".
        val full = rememberPagerState(pager.currentPage) { images.size }
        PrefetchGalleryImages(images, full.currentPage)
        // The scope comes from the outer composition, so the scroll it launches still runs after
        // setting fullscreen to false removes the dialog.
        fun close() {
            scope.launch { pager.scrollToPage(full.currentPage) }
            fullscreen = false
        }
        // Back presses and outside taps also route through close, so every way out syncs the
        // inline pager.
        Dialog(onDismissRequest = ::close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
                // The top and bottom padding keep photos clear of the close button and the
                // thumbnail strip with its counter.
                HorizontalPager(full, Modifier.fillMaxSize().padding(top = 56.dp, bottom = 112.dp)) { page ->
                    SitePhoto(
                        images[page],
                        "$title · фото ${page + 1} из ${images.size}",
                        Modifier.fillMaxSize(),
                        ContentScale.Fit,
                        Color.Black,
                    )
                }
                TextButton(::close, Modifier.align(Alignment.TopEnd)) { Text("✕  Закрыть", color = Color.White) }
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (images.size > 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Thumbnails are keyed by path, so the list is expected to contain each
                        // path only once.
                        itemsIndexed(images, key = { _, image -> image }) { index, image ->
                            SitePhoto(
                                image,
                                "миниатюра ${index + 1} из ${images.size}",
                                Modifier.size(68.dp)
                                    .border(
                                        if (index == full.currentPage) 2.dp else 0.dp,
                                        Color.White, RoundedCornerShape(10.dp),
                                    )
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable { scope.launch { full.animateScrollToPage(index) } },
                            )
                        }
                    }
                    Text("${full.currentPage + 1} / ${images.size}", color = Color.White)
                }
            }
        }
    }
}

@Composable
fun ProfilePhoto(path: String, title: String, open: () -> Unit) {
    // Uses a 96dp rounded thumbnail with no pager; the caller decides what open does.
    SitePhoto(path, title, Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = open))
}
