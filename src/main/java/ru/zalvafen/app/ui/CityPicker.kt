/*
 * Dialog for choosing a settlement within one region. Typing reloads the city list through
 * vm.cities, and the rows shown come from UiState. Rows and the "more" button appear only when
 * state.cityRegion equals the requested region. Tapping a row passes the city to pick, and the
 * dialog is closed only through dismiss.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.zalvafen.app.domain.City

@Composable
internal fun CityPicker(vm: MarketViewModel, state: UiState, region: String, pick: (City) -> Unit, dismiss: () -> Unit) {
    // remember has no key here, so the query starts empty each time the dialog enters composition.
    // It does not survive a configuration change.
    var query by remember { mutableStateOf("") }
    // Each change of the query reloads the list from its first page.
    LaunchedEffect(region, query) { vm.cities(region, query) }
    Dialog(onDismissRequest = dismiss) {
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Населённый пункт", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                SiteTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
                // A city loading error is shown above the list, whether or not rows are visible.
                state.cityError?.let { Notice(it) }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Cities of another region are never offered.
                    if (state.cityRegion == region) items(state.cities, key = { it.id }) { city ->
                        Text(city.name, Modifier.fillMaxWidth().clickable { pick(city) }.padding(vertical = 10.dp), color = ink)
                    }
                    // The same region guard applies here, so a leftover cityHasMore flag from
                    // another region shows no button. Asking for more sends the current query with
                    // more = true.
                    if (state.cityRegion == region && state.cityHasMore) item {
                        TextButton({ vm.cities(region, query, more = true) }) { Text("Показать ещё города") }
                    }
                }
                TextButton(dismiss) { Text("Закрыть") }
            }
        }
    }
}
