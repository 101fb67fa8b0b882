/*
 * Room database at schema version 2 over the four cache tables, all reached through dao().
 */
package ru.zalvafen.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [FeedCache::class, FavoriteCache::class, HiddenListing::class, LocationCache::class],
    version = 2, exportSchema = false
)
abstract class MarketDatabase : RoomDatabase() {
    abstract fun dao(): MarketDao
}
