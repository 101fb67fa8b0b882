/*
 * Shows one listing card body in which the photo and the title button both call open with the
 * item. Promote and delete do not act themselves; they write the item into the caller-owned
 * promoting or deleting state for the caller to handle. Both actions are disabled while state.busy
 * is true.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zalvafen.app.domain.Listing

// Body of a listing card on the profile screen: photo, title and price, then the promote/delete actions.
@Composable
internal fun ColumnScope.ProfileListingCardContent(
    item: Listing,
    open: (Listing) -> Unit,
    state: UiState,
    promoting: MutableState<Listing?>,
    deleting: MutableState<Listing?>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ProfilePhoto(
                item.image,
                item.title,
                {
                    open(item)
                },
            )
            // Weight 1f gives this column all the row width left after the photo.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        open(item)
                    },
                    content = { Text(item.title) },
                )
                // Price and status are joined by a middle dot, so a price of 500 with status
                // Опубликовано reads "500 · Опубликовано".
                Text("${item.price} · ${item.status}")
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Promotion is offered only on an exact, case-sensitive match of this status string.
            if (item.status == "Опубликовано") {
                TextButton(
                    onClick = {
                        promoting.value = item
                    },
                    enabled = !state.busy,
                    content = { Text("Продвинуть") },
                )
            }
            // Delete shows for every other status, so a published listing shows both buttons.
            if (item.status != "В корзине") {
                TextButton(
                    onClick = {
                        deleting.value = item
                    },
                    enabled = !state.busy,
                    content = { Text("Удалить") },
                )
            }
        }
    }
}
