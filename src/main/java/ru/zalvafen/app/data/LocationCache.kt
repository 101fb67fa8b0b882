/*
 * A Room entity that caches one JSON string per unique key.
 */
package ru.zalvafen.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "locations")
data class LocationCache(@PrimaryKey val key: String, val json: String)
