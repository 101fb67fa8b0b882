/*
 * Room row caching one feed page's JSON under a string key, with its save timestamp.
 */
package ru.zalvafen.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "feed_pages")
data class FeedCache(@PrimaryKey val key: String, val json: String, val savedAt: Long)
