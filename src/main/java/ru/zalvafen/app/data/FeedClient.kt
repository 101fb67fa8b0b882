/*
 * Fetches one listing page from the site and filters its items locally. A seller path swaps the
 * user's filter for a neutral one. Otherwise the filter's fields become query parameters on the
 * root URL. The HTML is parsed and items the filter does not accept are dropped.
 */
package ru.zalvafen.app.data

import ru.zalvafen.app.domain.ListingPage
import ru.zalvafen.app.domain.SearchFilter

class FeedClient(private val gateway: SiteGateway) {
    suspend fun page(filter: SearchFilter, path: String? = null, favorite: Boolean = false): ListingPage {
        val seller = path?.let { SiteParser.sellerPath(it) }
        // Seller pages ignore the user's search criteria and need no location
        val request = if (seller != null) {
            filter.copy(
                query = "",
                category = "",
                sort = "new",
                minPrice = null,
                maxPrice = null,
                locationSelectionRequired = false
            )
        } else {
            filter
        }
        // Throws IllegalArgumentException when a non-seller search has no chosen location; seller
        // requests never reach this because the copy clears the flag.
        require(!request.locationSelectionRequired) { "Выберите регион и город в настройках поиска." }
        val url = gateway.url(path ?: "/").newBuilder().apply {
            if (path == null) {
                addQueryParameter("region", request.region)
                // Example: a set city gives mode city; no city and an empty region gives all; any
                // other region gives region.
                addQueryParameter("mode", if (request.city != null) "city" else if (request.region.isEmpty()) "all" else "region")
                request.city?.let { addQueryParameter("city", it.toString()) }
                if (request.query.isNotBlank()) addQueryParameter("q", request.query)
                if (request.category.isNotBlank()) addQueryParameter("category", request.category)
                if (request.sort in setOf("cheap", "expensive")) addQueryParameter("sort", request.sort)
                if (favorite) addQueryParameter("fav", "1")
            }
        }.build().toString()
        val page = SiteParser.feed(gateway.get(url))
        return page.copy(items = page.items.filter(request::accepts))
    }
}
