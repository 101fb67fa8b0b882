/*
 * Holds one listing as a serializable record of display strings, deriving a numeric id from its
 * path and a number from its price text.
 */
package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

/**
 * Only path, title and price are required; the other fields have defaults, so they may be absent
 * from serialized input.
 */
@Serializable
data class Listing(
    val path: String,
    val title: String,
    val price: String,
    val image: String = "",
    val location: String = "",
    val category: String = "",
    val favorite: Boolean = false,
    val status: String = "",
    val group: Boolean = false,
    val sellerPath: String? = null,
    val highlight: String = "",
    val sellerName: String = "",
    val groupCount: Int? = null,
    val openLabel: String = "",
) {
    /**
     * "/item/42" gives 42; any other path shape, or digits beyond Int range, gives null.
     */
    val id: Int?
        get() = Regex("^/item/(\\d+)$").find(path)?.groupValues?.get(1)?.toIntOrNull()

    // Drops space separators, treats a comma as the decimal point and parses the first number found
    val numericPrice: Double?
        get() = price
            .replace("\u00a0", "")
            .replace("\u202f", "")
            .replace(" ", "")
            .replace(',', '.')
            .let { normalized -> Regex("[0-9]+(?:\\.[0-9]+)?").find(normalized)?.value?.toDoubleOrNull() }
}
