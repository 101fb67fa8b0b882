/*
 * Serializable city record, tied to its region through region_id.
 */
package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

/**
 * Serialized keys match these property names exactly, including snake_case region_id.
 */
@Serializable
data class City(
    val id: Long,
    val name: String,
    val region_id: String
)
