/*
 * Shows one listing from state.detail: photo gallery, body and a contact block. While detail is
 * null it shows a loading line or an error instead. The phone button calls vm.dialSeller, and once
 * state.phone is set the same button shows the number in its label.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DetailScreen(state: UiState, vm: MarketViewModel, onBack: () -> Unit) {
    val detail = state.detail
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton(onBack) { Text("← Назад") }
        when {
            detail != null -> {
                Column(Modifier.padding(horizontal = 20.dp)) { PhotoGallery(detail.images, detail.listing.title) }
                DetailScreenContent(detail, state, vm)
                // A signed-in user gets the phone button only when the listing has a contactToken.
                // Without one, this block shows nothing but any error.
                Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
                    // The phone is for signed-in users; a guest sees the site's contact message.
                    if (!state.loggedIn) Notice(detail.contactMessage)
                    else if (detail.contactToken != null) SiteButton(vm::dialSeller, Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text(state.phone?.let { "Позвонить $it" } ?: "Показать телефон")
                    }
                    state.error?.let { Notice(it) }
                }
            }
            state.busy -> Text("Загружаем объявление…", Modifier.padding(20.dp), color = muted)
            else -> Column(Modifier.padding(20.dp)) { Notice(state.error ?: "Не удалось загрузить объявление") }
        }
    }
}
