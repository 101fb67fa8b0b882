/*
 * Shows a card for picking a search region and a city within it, keeping the choices as local
 * drafts until they are applied. The drafts start from the current filter and survive recreation,
 * and the region list is requested once when the card appears. Pressing Показать copies the drafts
 * into a new filter, passes it to apply and then calls close. A city picker opens over the card
 * and writes the chosen city back into the drafts.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.zalvafen.app.domain.SearchFilter

@Composable
fun SiteGeography(state: UiState, vm: MarketViewModel, close: () -> Unit, advanced: () -> Unit, apply: (SearchFilter) -> Unit) {
    // The drafts take their values from the filter only on first composition, so later filter
    // changes do not overwrite edits in progress.
    var region by rememberSaveable { mutableStateOf(state.filter.region) }
    var city by rememberSaveable { mutableStateOf(state.filter.city) }
    var cityName by rememberSaveable { mutableStateOf(state.filter.cityName) }
    var picker by remember { mutableStateOf(false) }
    // Keyed on Unit, so the region load runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.regions() }
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, line)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty id stands for the whole country. Changing the region clears the city and
            // its name, so a city from the previous region is never kept.
            Choices("Регион поиска", listOf("" to "Вся Россия") + state.regions.map { it.id to it.name }, region) { region = it; city = null; cityName = "" }
            Text("Город или населённый пункт")
            // Stays disabled while no specific region is chosen, because the picker lists cities
            // of that region.
            SiteOutlinedButton(onClick = { picker = true }, modifier = Modifier.fillMaxWidth(), enabled = region.isNotEmpty()) {
                Text(cityName.ifBlank { "Все населённые пункты" })
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Resets only the drafts. Nothing reaches apply until Показать is pressed.
                TextButton(onClick = { region = ""; city = null; cityName = "" }) { Text("Сбросить") }
                SiteButton(onClick = {
                    // The region's display name is looked up from the loaded list; empty when not found
                    apply(state.filter.copy(region = region, city = city, cityName = cityName, regionName = state.regions.firstOrNull { it.id == region }?.name ?: "", locationSelectionRequired = false))
                    close()
                }) { Text("Показать") }
            }
            TextButton(onClick = advanced) { Text("Открыть расширенные фильтры") }
        }
    }
    // Picking a city stores its id and name and closes the picker. Dismissing only closes it and
    // leaves the previous city in place.
    if (picker) CityPicker(vm, state, region, { city = it.id; cityName = it.name; picker = false }) { picker = false }
}
