/*
 * Decodes a saved search filter leniently, limiting sort to three known values and turning a
 * stored nearby choice into the location-selection flag.
 */
package ru.zalvafen.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import ru.zalvafen.app.domain.SearchFilter

object StoredData {
    val json = Json { ignoreUnknownKeys = true }

    fun filter(raw: String): SearchFilter {
        // An absent or JSON-null "nearby" gives false.
        val nearbyWasSet = json.parseToJsonElement(raw).jsonObject["nearby"]?.let { it != JsonNull } == true
        val filter = json.decodeFromString(SearchFilter.serializer(), raw)
        return filter.copy(
            sort = filter.sort.takeIf { value -> value in setOf("new", "cheap", "expensive") } ?: "new",
            locationSelectionRequired = nearbyWasSet || filter.locationSelectionRequired,
        )
    }

    /**
     * Plain substring test: "nearby": matches, "nearby" : with a space does not.
     */
    fun radiusCache(key: String): Boolean = "\"nearby\":" in key
}
