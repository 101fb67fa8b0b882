/*
 * Checks that data left by an older schema is upgraded when the app starts. The chain runs
 * SiteRule, then oldData, then the compose rule, so the version-1 zalvafen.db and the old filter
 * preference exist before the activity launches. The test then checks the UI and reads the app
 * graph's database and preferences directly.
 */
package ru.zalvafen.app

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvafen.app.data.settings

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val site = SiteRule()
    private val rules = appRules(site)
    /**
     * Only the compose rule is taken from appRules; its own chain is not registered, and chain
     * below puts oldData between site and compose.
     */
    private val compose = rules.second

    /** What an older version left behind: a version-1 database with radars, and a radius filter. */
    private val oldData = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<ZalvafenApp>()
            // The database directory may not exist yet in a fresh app, so it is created before
            // opening.
            val file = context.getDatabasePath("zalvafen.db").apply { parentFile?.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE feed_pages (`key` TEXT NOT NULL, json TEXT NOT NULL, savedAt INTEGER NOT NULL, PRIMARY KEY(`key`))")
                db.execSQL("CREATE TABLE favorites (path TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(path))")
                db.execSQL("CREATE TABLE locations (`key` TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(`key`))")
                db.execSQL("CREATE TABLE hidden (path TEXT NOT NULL, PRIMARY KEY(path))")
                db.execSQL("CREATE TABLE radars (id INTEGER PRIMARY KEY, json TEXT)")
                // This favourite's JSON has a radar field and no favorite flag; after the upgrade
                // it must contain "favorite":true.
                db.execSQL("INSERT INTO favorites VALUES ('/item/101', '{\"path\":\"/item/101\",\"title\":\"Велосипед горный\",\"price\":\"15 000 ₽\",\"radar\":3}')")
                // One page keyed by a radius filter and one with unparseable JSON; no cached page
                // may remain after the upgrade.
                db.execSQL("INSERT INTO feed_pages VALUES ('feed:{\"nearby\":{\"radius\":5}}', '[]', 1)")
                db.execSQL("INSERT INTO feed_pages VALUES ('feed:broken', 'not json', 1)")
                db.execSQL("INSERT INTO radars VALUES (1, '{}')")
                // Sets SQLite's user_version to 1, the version Room reads to choose its
                // migrations.
                db.version = 1
            }
            runBlocking {
                context.settings.edit {
                    // A radius search sorted by "price"; the upgrade must ask for a region instead
                    // and turn "price" into "new".
                    it[stringPreferencesKey("filter")] = """{"query":"","nearby":{"lat":55.7,"lon":37.6,"radius":5},"sort":"price"}"""
                }
            }
        }
    }
    @get:Rule val chain: TestRule = RuleChain.outerRule(site).around(oldData).around(compose)

    @Test
    fun olderDataIsUpgradedOnStart() {
        compose.awaitText("Выберите регион и город в настройках поиска.")
        compose.onNodeWithText("Поиск").performClick()
        compose.awaitText("Поиск по радиусу удалён", substring = true)
        val graph = (compose.activity.application as ZalvafenApp).graph
        runBlocking {
            val favorite = graph.db.dao().allFavorites().single()
            assertTrue(favorite.path == "/item/101" && "\"favorite\":true" in favorite.json)
            assertEquals(emptyList<String>(), graph.db.dao().allCached().map { it.key })
            assertTrue(graph.prefs.compatibilityReady.first())
            assertEquals("new", graph.prefs.filter.first().sort)
        }
        // The radars table must be dropped, so sqlite_master lists nothing by that name.
        graph.db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name = 'radars'").use {
            assertEquals(0, it.count)
        }
    }
}
