/*
 * Room row in the favorites table that stores raw JSON keyed by a unique path.
 */
package ru.zalvafen.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteCache(@PrimaryKey val path: String, val json: String)
