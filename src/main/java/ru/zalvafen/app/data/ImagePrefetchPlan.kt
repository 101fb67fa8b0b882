/*
 * Chooses which listing images to preload beyond the last visible grid cell.
 */
package ru.zalvafen.app.data

import ru.zalvafen.app.domain.Listing

object ImagePrefetchPlan {
    private const val OVERSCAN_ITEMS = 14

    fun feed(items: List<Listing>, lastVisibleGridIndex: Int, headerCount: Int): List<String> {
        if (lastVisibleGridIndex < 0) return emptyList()
        // Header cells shift the grid indexes: a last visible index of 5 with 1 header starts at
        // item 5.
        val firstPrefetchedIndex = (lastVisibleGridIndex + 1 - headerCount).coerceAtLeast(0)
        return items.drop(firstPrefetchedIndex)
            .take(OVERSCAN_ITEMS)
            .mapNotNull { ListingImages.uploadPath(it.image) }
            .distinct()
    }
}
