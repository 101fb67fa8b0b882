/*
 * Renders one listing's detail as a padded vertical column: title, optional category chip, price,
 * seller block, action buttons, an optional contact notice, link buttons and the description.
 * Values are read from ListingDetail and UiState, and every user action is handed to
 * MarketViewModel.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.domain.ListingDetail

@Composable
internal fun DetailScreenContent(
    detail: ListingDetail,
    state: UiState,
    model: MarketViewModel
) {
    // The 16dp spacing applies between every child, and it adds to the price's own 12dp vertical
    // padding, so the gap above and below the price is 28dp.
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            detail.listing.title,
            fontSize = 27.sp,
            lineHeight = 33.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1E293B),
        )
        // An empty or whitespace-only category skips the chip entirely, so no empty pill is drawn.
        if (detail.listing.category.isNotBlank()) {
            Text(
                detail.listing.category,
                modifier = Modifier
                    .background(Color(0xFFE2E8F0), RoundedCornerShape(20.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = Color(0xFF475569),
                fontSize = 14.sp,
            )
        }
        Text(
            detail.listing.price,
            modifier = Modifier.padding(vertical = 12.dp),
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
            color = ink,
        )
        HorizontalDivider(color = line)
        Text("\u041f\u0440\u043e\u0434\u0430\u0432\u0435\u0446", color = Color(0xFF64748B))
        // A blank seller name is skipped, but the fixed label above it and the location line below
        // still render.
        if (detail.sellerName.isNotBlank()) Text(detail.sellerName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(detail.listing.location, color = muted, fontSize = 13.sp)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Favorite is disabled while state.busy is true, while the share button beside it has
            // no such check.
            SiteOutlinedButton(onClick = { model.favorite(detail.listing) }, enabled = !state.busy) {
                Text("\u2661\u0412 \u0438\u0437\u0431\u0440\u0430\u043D\u043D\u043E\u0435")
            }
            TextButton(onClick = { model.share(detail.listing) }) { Text("\u041F\u043E\u0434\u0435\u043B\u0438\u0442\u044C\u0441\u044F") }
        }

        // The notice appears only for a logged-in user whose detail has a null contactToken.
        if (state.loggedIn && detail.contactToken == null) Notice(detail.contactMessage)

        // Each entry in links gets its own full-width button, in list order, and an empty list
        // draws none.
        detail.links.forEach { link ->
            SiteOutlinedButton(onClick = { model.link(link) }, modifier = Modifier.fillMaxWidth()) {
                Text(link)
            }
        }

        Text("\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435", style = MaterialTheme.typography.titleLarge)
        Text(detail.description, style = MaterialTheme.typography.bodyLarge)
    }
}
