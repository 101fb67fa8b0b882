/*
 * Holds a region's id and name as a kotlinx-serializable data class with value-based equality.
 */
package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class Region(val id: String, val name: String)
