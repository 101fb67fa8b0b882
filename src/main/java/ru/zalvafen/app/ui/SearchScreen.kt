/*
 * Shows a search form that edits a draft of the current search filter and hands it back only when
 * the user presses the apply button. Each field starts from state.filter and is kept in local
 * saveable state, so the stored filter stays unchanged until then. Pressing the button checks the
 * price text: bad input goes to vm.message, otherwise a new SearchFilter is passed to apply, with
 * the region name looked up in state.regions. The picker flag shows CityPicker, which writes the
 * chosen city back into the draft.
 */
package ru.zalvafen.app.ui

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.zalvafen.app.domain.SearchFilter

/**
 * The state argument supplies the starting filter, the region list, the busy flag and any error.
 * The apply callback gets only a filter whose price bounds passed the button's checks.
 */
@Composable fun SearchEditor(state: UiState, vm: MarketViewModel, apply: (SearchFilter) -> Unit) {
    // rememberSaveable seeds each field from state.filter only on first composition, so later filter
    // changes don't overwrite unsaved edits, and the edits survive recreation.
    var query by rememberSaveable { mutableStateOf(state.filter.query) }
    var category by rememberSaveable { mutableStateOf(state.filter.category) }
    var region by rememberSaveable { mutableStateOf(state.filter.region) }
    var city by rememberSaveable { mutableStateOf(state.filter.city) }
    var cityName by rememberSaveable { mutableStateOf(state.filter.cityName) }
    // Prices are kept as text so partial input can be edited. On apply, a comma becomes a dot, so
    // "12,5" becomes 12.5, and a blank field means no bound. Input like "abc", "-1", or a minimum
    // of 500 with a maximum of 100 is rejected.
    var min by rememberSaveable { mutableStateOf(state.filter.minPrice?.toString().orEmpty()) }
    var max by rememberSaveable { mutableStateOf(state.filter.maxPrice?.toString().orEmpty()) }
    var sort by rememberSaveable { mutableStateOf(state.filter.sort) }
    // Plain remember is used here, so an open city picker is closed again after recreation while
    // the other edits are kept.
    var picker by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the editor enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.regions() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // This reads the stored filter rather than the draft, so the notice stays until a new
        // filter is applied.
        if (state.filter.locationSelectionRequired) Notice("Поиск по радиусу удалён. Выберите регион или город и примените поиск заново.")
        SiteTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Поиск объявления") }, singleLine = true)
        // Each category name is both the stored value and the label.
        Choices("Категория", listOf("" to "Все категории") + listOf("Разное", "Услуги", "Продажа недвижимости", "Аренда", "Автомобили").map { it to it }, category) { category = it }
        // Changing region clears the city, so a city from the previous region is never kept.
        Choices("Регион", listOf("" to "Вся Россия") + state.regions.map { it.id to it.name }, region) { region = it; city = null; cityName = "" }
        // The button is disabled until a region is chosen, so CityPicker always gets a region.
        SiteOutlinedButton({ picker = true }, Modifier.fillMaxWidth(), enabled = region.isNotBlank()) { Text(cityName.ifBlank { "Выбрать населённый пункт" }) }
        // Clearing the city keeps the region, which widens the search to the whole region.
        if (city != null) TextButton(onClick = { city = null; cityName = "" }) { Text("Все города выбранного региона") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SiteTextField(min, { min = it }, Modifier.weight(1f), label = { Text("Цена от") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            SiteTextField(max, { max = it }, Modifier.weight(1f), label = { Text("Цена до") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        // The stored value is the key, such as "cheap", and only the label is shown.
        Choices("Сортировка", listOf("new" to "Сначала новые", "cheap" to "Дешевле", "expensive" to "Дороже"), sort) { sort = it }
        // This checks the draft text, so the notice appears as soon as either price field is typed
        // in.
        if (min.isNotBlank() || max.isNotBlank()) Notice("Диапазон цены применяется к загруженным страницам. Для продолжения загрузите следующие объявления.")
        state.error?.let { Notice(it) }
        // Filled price bounds must be finite, non-negative and in order before the filter is applied
        SiteButton({ val minValue = min.replace(',', '.').toDoubleOrNull(); val maxValue = max.replace(',', '.').toDoubleOrNull(); if (min.isNotBlank() && (minValue == null || !minValue.isFinite() || minValue < 0.0) || max.isNotBlank() && (maxValue == null || !maxValue.isFinite() || maxValue < 0.0)) vm.message("Проверьте диапазон цены") else if (minValue != null && maxValue != null && minValue > maxValue) vm.message("Проверьте диапазон цены") else apply(SearchFilter(query, category, region, city, cityName, sort, minValue, maxValue, state.regions.firstOrNull { it.id == region }?.name.orEmpty())) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Применить поиск") }
    }
    // The picker gets the draft region, not the applied one. Picking a city stores its id and name
    // and closes the picker, while dismissing only closes it.
    if (picker) CityPicker(vm, state, region, { city = it.id; cityName = it.name; picker = false }, { picker = false })
}
