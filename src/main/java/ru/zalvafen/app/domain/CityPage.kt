package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

/** Один кусок списка городов: сами города + «есть ещё». */
@Serializable
data class CityPage(
    val items: List<City>,
    val has_more: Boolean = false,
)
