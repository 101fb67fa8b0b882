package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class SearchFilter(
    val query: String = "",
    val category: String = "",
    val region: String = "",
    val city: Long? = null,
    val cityName: String = "",
    val sort: String = "new",
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val regionName: String = "",
    val locationSelectionRequired: Boolean = false,
) {
    /** Проверяет, попадает ли цена объявления в заданный диапазон; без цены при заданной границе — не попадает. */
    fun accepts(item: Listing): Boolean {
        // Bounds are inclusive, so a price equal to minPrice passes. A null bound sets no limit,
        // so a default filter accepts every item.
        minPrice?.let { if (item.numericPrice == null || item.numericPrice!! < it) return false }
        maxPrice?.let { if (item.numericPrice == null || item.numericPrice!! > it) return false }
        return true
    }
}
