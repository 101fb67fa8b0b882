/*
 * Room access for the feed_pages, locations, favorites and hidden tables, where feed pages and
 * favorites hold listings as JSON text. Single-row reads and writes are plain queries. The
 * transactional methods decode every cached page with StoredData.json, rewrite it and store it
 * back under the same key through cache. A favorite change therefore reaches both the favorites
 * table and each page copy of that listing inside one transaction, so after commit feed() never
 * shows a page that disagrees with the favorites table.
 */
package ru.zalvafen.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import ru.zalvafen.app.domain.Listing

@Dao
interface MarketDao {
    @Query("SELECT * FROM feed_pages WHERE key = :key")
    suspend fun cached(key: String): FeedCache?

    @Query("SELECT * FROM feed_pages")
    suspend fun allCached(): List<FeedCache>

    @Query("DELETE FROM feed_pages WHERE key = :key")
    suspend fun deleteCached(key: String)

    @Query("DELETE FROM feed_pages")
    suspend fun clearFeed()

    /**
     * REPLACE means a page written again under an existing key overwrites the earlier row, which
     * is how the transactional methods rewrite pages in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun cache(page: FeedCache)

    /**
     * Room re-emits whenever feed_pages changes; emits null while no page has this key.
     */
    @Query("SELECT * FROM feed_pages WHERE key = :key")
    fun feed(key: String): Flow<FeedCache?>

    /**
     * Looked up by key; the insert overload below overwrites any row with the same key.
     */
    @Query("SELECT * FROM locations WHERE key = :key")
    suspend fun location(key: String): LocationCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun location(item: LocationCache)

	    @Query("SELECT * FROM favorites")
	    suspend fun allFavorites(): List<FavoriteCache>

    /**
     * Unlike allFavorites, this re-emits the full list each time the favorites table changes.
     */
    @Query("SELECT * FROM favorites")
    fun favorites(): Flow<List<FavoriteCache>>

    @Query("SELECT * FROM favorites WHERE path = :path")
    suspend fun favorite(path: String): FavoriteCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun favorite(item: FavoriteCache)

    @Query("DELETE FROM favorites WHERE path = :path")
    suspend fun unfavorite(path: String)

	    @Query("DELETE FROM favorites")
	    suspend fun clearFavorites()

	    @Query("SELECT path FROM hidden")
	    fun hidden(): Flow<List<String>>

	    /**
	     * IGNORE keeps the existing row when the same listing is hidden again, so hiding twice
	     * does not throw.
	     */
	    @Insert(onConflict = OnConflictStrategy.IGNORE)
	    suspend fun hide(item: HiddenListing)

	    @Query("DELETE FROM hidden")
	    suspend fun clearHidden()

		// Stores or removes the favorite and updates its selected flag in every cached feed page;
		// pages that no longer decode are dropped.
		@Transaction
		suspend fun applyFavorite(path: String, itemJson: String, selected: Boolean) {
	        // Writing the favorite before the page loop keeps both changes in one transaction; if
	        // a later step throws, Room rolls back the favorite change too.
	        if (selected) favorite(FavoriteCache(path, itemJson)) else unfavorite(path)
	        allCached().forEach { row ->
	            val items = runCatching {
	                StoredData.json.decodeFromString(
	                    ListSerializer(Listing.serializer()), row.json
	                )
	            }.getOrNull() ?: return@forEach deleteCached(row.key)
	            cache(row.copy(
	                json = StoredData.json.encodeToString(
	                    ListSerializer(Listing.serializer()),
	                    items.map { if (it.path == path) it.copy(favorite = selected) else it }
	                )
	            ))
		        }
		}

	    @Transaction
	    suspend fun replaceFavorites(items: List<FavoriteCache>) {
	        // Clearing first makes the table hold exactly the given items; with duplicate paths,
	        // the later item wins through REPLACE.
	        clearFavorites()
	        items.forEach { favorite(it) }
	        val selected = items.map { it.path }.toSet()
	        allCached().forEach { row ->
	            val page = runCatching {
	                StoredData.json.decodeFromString(ListSerializer(Listing.serializer()), row.json)
	            }.getOrNull() ?: return@forEach deleteCached(row.key)
	            cache(row.copy(json = StoredData.json.encodeToString(
	                ListSerializer(Listing.serializer()),
	                page.map { it.copy(favorite = it.path in selected) }
	            )))
	        }
	    }

	    // Drops radius-keyed and undecodable feed pages, re-encodes the rest and marks all favorites as selected.
	    @Transaction
	    suspend fun upgradeStoredData() {
	        allCached().forEach { row ->
	            if (StoredData.radiusCache(row.key))
	                return@forEach deleteCached(row.key)
	            val items = runCatching {
	                StoredData.json.decodeFromString(
	                    ListSerializer(Listing.serializer()), row.json
	                )
	            }.getOrNull() ?: return@forEach deleteCached(row.key)
		            // A page that decodes is written back in the serializer's current form.
		            cache(row.copy(json = StoredData.json.encodeToString(
		                ListSerializer(Listing.serializer()), items
		            )))
	        }
	        // Favorites that fail to decode are left as stored, not deleted as feed pages are.
	        allFavorites().forEach { row ->
	            runCatching {
	                StoredData.json.decodeFromString(Listing.serializer(), row.json)
	            }.onSuccess { item ->
	                favorite(row.copy(json = StoredData.json.encodeToString(
	                    Listing.serializer(), item.copy(favorite = true)
	                )))
	            }
	        }
	    }

}
