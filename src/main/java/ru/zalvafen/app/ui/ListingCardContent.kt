/*
 * Draws the lower part of a listing card inside a caller's column: a square photo, then a stack of
 * text lines. The item.group flag picks what shows. A group card gets a seller name, a one-line
 * location and a link label. A single card gets a favorite button, a category, a location of up to
 * three lines and, when sellerPath is set, a clickable seller link. Click lambdas come from
 * favoriteAction and sellerAction and are remembered so recomposition keeps them unless their
 * inputs change.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.domain.Listing

/**
 * The ColumnScope receiver means the photo Box and the text Column stack vertically in the
 * caller's column. busy only affects whether the favorite button is enabled.
 */
@Composable
internal fun ColumnScope.ListingCardContent(
    item: Listing,
    busy: Boolean,
    favorite: (Listing) -> Unit,
    open: (Listing) -> Unit,
) {
    Box {
        SitePhoto(
            path = item.image,
            description = item.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        )
        // Group cards never show the favorite button, so favorite is never called for them from
        // this card.
        if (!item.group) {
            // Keyed on favorite and item, so a new listing instance or callback rebuilds the
            // lambda; otherwise the same one is reused.
            val onFavoriteClick = remember(favorite, item) { favoriteAction(favorite, item) }
            // The background switches between two translucent colors by item.favorite, and
            // RoundedCornerShape(50) makes the 36dp square a circle.
            IconButton(
                onClick = onFavoriteClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(36.dp)
                    .background(
                        color = if (item.favorite) Color(0x99FEF08A) else Color(0x66000000),
                        shape = RoundedCornerShape(50),
                    ),
                enabled = !busy,
            ) {
                ListingFavoriteIcon(item = item)
            }
        }
    }
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 38dp minimum equals two 19sp lines at default font scale, so one-line titles take
        // the same height as two-line ones.
        Text(
            item.title,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.heightIn(min = 38.dp),
        )
        if (item.group && item.sellerName.isNotBlank()) {
            Text(
                item.sellerName,
                color = muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Category shows only on single cards, and seller name only on group cards, so at most one
        // of these two lines appears.
        if (!item.group && item.category.isNotBlank()) {
            Text(
                item.category,
                color = muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // Location gets 1 line on group cards and up to 3 on single ones.
        Text(
            item.location,
            color = muted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            maxLines = if (item.group) 1 else 3,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            item.price,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            color = ink,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        if (item.group) {
            Text(
                text = item.openLabel.ifBlank {
                    // Used only when openLabel is blank: groupCount 12 yields the count phrase
                    // with 12, and a null groupCount yields the fixed seller phrase.
                    item.groupCount?.let { "Смотреть все $it объявлений" }
                        ?: "Все объявления продавца"
                },
                color = emerald,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // Copied to a local val so the null check smart-casts it to String for sellerAction.
            val sellerPath = item.sellerPath
            if (sellerPath != null) {
                val onSellerClick = remember(open, item, sellerPath) { sellerAction(open, item, sellerPath) }
                Text(
                    "Все объявления продавца",
                    color = emerald,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onSellerClick)
                        .padding(top = 8.dp, bottom = 4.dp),
                )
            }
        }
    }
}

/**
 * The star's look depends only on the favorite flag.
 */
@Composable
internal fun ListingFavoriteIcon(item: Listing) = SiteStar(item.favorite)

/**
 * Binds item so the button gets a no-argument onClick.
 */
internal fun favoriteAction(favorite: (Listing) -> Unit, item: Listing): () -> Unit = { favorite(item) }

// Opens the seller's feed: a group card for the seller's path takes the card's "open" route.
internal fun sellerAction(open: (Listing) -> Unit, item: Listing, sellerPath: String): () -> Unit =
    { open(item.copy(path = sellerPath, group = true)) }
