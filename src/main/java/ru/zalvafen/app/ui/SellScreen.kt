/*
 * Renders the listing form: it asks the ViewModel to load the sell form once, keeps each field as
 * Compose state, and on publish hands the chosen category, leaf, city, phone mode and non-blank
 * contact links to vm.publish. Title, description and price are copied into the ViewModel on every
 * keystroke, while the other choices are kept with rememberSaveable. Photos go the other way: the
 * system picker passes its URIs to vm.photos, and the list drawn is state.photos from the UiState.
 * Until state.sell arrives, only a loading line or a notice is drawn.
 */
package ru.zalvafen.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SellScreen(state: UiState, vm: MarketViewModel) {
    // Keyed on Unit, the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.loadSell() }
    // Title, description and price live in the ViewModel's saved drafts; the rest is saveable here.
    var title by remember { mutableStateOf(vm.title) }
    var description by remember { mutableStateOf(vm.description) }
    var price by remember { mutableStateOf(vm.price) }
    // An empty string means nothing is chosen yet and is passed to Choices as the selected key.
    var category by rememberSaveable { mutableStateOf("") }
    var leaf by rememberSaveable { mutableStateOf("") }
    // Null until a city is picked; publish then sends 0L in its place.
    var city by rememberSaveable { mutableStateOf<Long?>(null) }
    var cityName by rememberSaveable { mutableStateOf("") }
    // The keys "show" and "hide" match the ones offered by the phone Choices below.
    var phoneMode by rememberSaveable { mutableStateOf("show") }
    var telegram by rememberSaveable { mutableStateOf("") }
    var whatsapp by rememberSaveable { mutableStateOf("") }
    // Plain remember: whether the city picker is open is not kept across recreation.
    var picker by remember { mutableStateOf(false) }
    // The system picker limits one selection to 10 items; an empty result, as on cancel, leaves
    // the photos untouched.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isNotEmpty()) vm.photos(uris)
    }
    val form = state.sell
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Новое объявление", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // With no form, busy chooses between a loading line and a notice with the error, or a
        // default text when error is null; the early return skips every field below.
        if (form == null) {
            if (state.busy) Text("Загружаем форму…", color = muted) else Notice(state.error ?: "Форма публикации не загружена")
            return@Column
        }
        // Each edit updates both the local state that redraws the field and the ViewModel copy
        // that keeps the draft.
        SiteTextField(title, { title = it; vm.title = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
        SiteTextField(description, { description = it; vm.description = it }, Modifier.fillMaxWidth(), label = { Text("Описание") })
        SiteTextField(price, { price = it; vm.price = it }, Modifier.fillMaxWidth(), label = { Text("Цена, ₽") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        // A new category drops the leaf of the previous one.
        Choices("Категория", form.categories.map { it to it }, category) { category = it; leaf = "" }
        // Only leaves of the chosen category are offered, as id-to-name pairs; the id is what goes
        // into leaf and is published.
        Choices("Подкатегория", form.leaves.filter { it.category == category }.map { it.id to it.name }, leaf) { leaf = it }
        // Shows the picked city's name, or the prompt while cityName is blank.
        SiteOutlinedButton({ picker = true }, Modifier.fillMaxWidth()) { Text(cityName.ifBlank { "Выбрать населённый пункт" }) }
        Choices("Телефон в объявлении", listOf("show" to "Показывать покупателям", "hide" to "Не показывать"), phoneMode) { phoneMode = it }
        SiteTextField(telegram, { telegram = it }, Modifier.fillMaxWidth(), label = { Text("Telegram: https://t.me/…") }, singleLine = true)
        SiteTextField(whatsapp, { whatsapp = it }, Modifier.fillMaxWidth(), label = { Text("WhatsApp: https://wa.me/…") }, singleLine = true)
        Text("Фото: ${state.photos.size} из 10", color = muted)
        state.photos.forEachIndexed { index, bytes ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sizes use integer division, so 1500 bytes shows as 1 КБ; photos are numbered
                // from 1.
                Text("Фото ${index + 1} · ${bytes.size / 1024} КБ", Modifier.weight(1f), color = inkSoft)
                // Removal goes by position, so the index refers to state.photos as last drawn.
                TextButton({ vm.removePhoto(index) }) { Text("Убрать") }
            }
        }
        // Disabled once 10 photos are held or while an action runs.
        SiteOutlinedButton(
            { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            Modifier.fillMaxWidth(), enabled = state.photos.size < 10 && !state.busy,
        ) { Text("Добавить фото") }
        state.error?.let { Notice(it) }
        // Blank Telegram and WhatsApp fields are dropped, so publish gets zero, one or two links.
        SiteButton(
            { vm.publish(category, leaf, city ?: 0L, phoneMode, listOf(telegram, whatsapp).filter(String::isNotBlank)) },
            Modifier.fillMaxWidth(), enabled = !state.busy,
        ) { Text("Опубликовать") }
    }
    // Drawn outside the Column and only with a loaded form; picking a city stores its id and name
    // and closes the picker, dismissing only closes it.
    if (picker && form != null) CityPicker(vm, state, form.region, { city = it.id; cityName = it.name; picker = false }) { picker = false }
}
