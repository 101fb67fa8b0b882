/*
 * Runs MarketDao and the preference store on the app's real Room database and DataStore under
 * Robolectric, with SiteRule not started. Cached feed pages are JSON lists of Listing. page and
 * favorites encode and decode them with StoredData.json, so tests can see which paths a cached
 * page flags as favourite.
 */
package ru.zalvafen.app.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvafen.app.SiteRule
import ru.zalvafen.app.ZalvafenApp
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

/** MarketDao's own rules on the app's Room database, and the stored settings' upgrade. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    @get:Rule val site = SiteRule(start = false)
    private val context = ApplicationProvider.getApplicationContext<ZalvafenApp>()
    private val graph = context.graph
    private val dao = graph.db.dao()
    private val list = ListSerializer(Listing.serializer())
    /**
     * Every listing takes its path as its title and price "1", and none is flagged favourite.
     */
    private fun page(vararg paths: String) = StoredData.json.encodeToString(list, paths.map { Listing(it, it, "1") })
    /**
     * The !! makes this throw when the key has no cached row.
     */
    private suspend fun favorites(key: String) = StoredData.json.decodeFromString(list, dao.cached(key)!!.json).filter { it.favorite }.map { it.path }

    @Test
    fun favouritesFollowIntoEveryCachedPage() = runBlocking {
        dao.cache(FeedCache("a", page("/item/1", "/item/2"), 1))
        dao.cache(FeedCache("b", page("/item/1"), 1))
        dao.cache(FeedCache("broken", "{", 1))
        // Favouriting /item/1 rewrites each cached page that holds it, and the unparseable page is
        // removed instead.
        dao.applyFavorite("/item/1", StoredData.json.encodeToString(Listing.serializer(), Listing("/item/1", "x", "1", favorite = true)), true)
        assertEquals(listOf("/item/1") to listOf("/item/1"), favorites("a") to favorites("b"))
        assertNull(dao.cached("broken"))
        // Replacing the whole favourites set moves the flag in page a from /item/1 to /item/2.
        dao.replaceFavorites(listOf(FavoriteCache("/item/2", "{}")))
        assertEquals(listOf("/item/2"), favorites("a"))
        assertEquals(listOf("/item/2"), dao.allFavorites().map { it.path })
        dao.applyFavorite("/item/2", "", false)
        assertTrue(dao.allFavorites().isEmpty() && favorites("a").isEmpty())
    }

    @Test
    fun undecodableRowsAreSkippedWhenObserved() = runBlocking {
        dao.favorite(FavoriteCache("/item/1", StoredData.json.encodeToString(Listing.serializer(), Listing("/item/1", "Диван", "1"))))
        dao.favorite(FavoriteCache("/item/2", "{"))
        dao.cache(FeedCache("broken", "{", 1))
        // The row with broken JSON is skipped, and a broken feed page reads as an empty list
        // instead of an error.
        assertEquals(listOf("Диван"), graph.repository.observeFavorites().first().map { it.title })
        assertTrue(graph.repository.observeFeed("broken").first().isEmpty())
    }

    @Test
    fun storedSettingsAreUpgradedOnce() = runBlocking {
        // With both preferences broken, the upgrade must fall back to a default filter asking for
        // a location and to no dial context, and still mark compatibility ready.
        context.settings.edit {
            it[stringPreferencesKey("filter")] = "{"
            it[stringPreferencesKey("dial")] = "{"
        }
        graph.prefs.upgradeStoredData()
        assertEquals(SearchFilter(locationSelectionRequired = true), graph.prefs.filter.first())
        assertNull(graph.prefs.dialContext.first())
        assertTrue(graph.prefs.compatibilityReady.first())
    }
}
