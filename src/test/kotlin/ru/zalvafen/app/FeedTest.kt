/*
 * Robolectric tests of the home feed: the first page and the next, a search by query and maximum
 * price that survives recreation and is saved in the preferences, a grouped seller card, outdated
 * paging, and the cached feed once the site is closed.
 */
package ru.zalvafen.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val site = SiteRule()
    private val rules = appRules(site)
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @Test
    fun homeFeedShowsSeedListingsAndLoadsTheNextPage() {
        compose.awaitText("Велосипед горный")
        compose.onNodeWithText("15 000 ₽", substring = true).assertExists()
        compose.scrollClick("Показать ещё")
        // The guitar is expected only after the next page has loaded.
        compose.scrollClick("Гитара акустическая")
        compose.awaitText("С чехлом.")
    }

    @Test
    fun searchWithQueryAndPriceRangeShowsOnlyMatchesAndIsKept() {
        compose.awaitText("Велосипед горный")
        compose.onNodeWithText("Поиск").performClick()
        compose.awaitText("Применить поиск")
        compose.onNode(hasText("Поиск объявления") and hasSetTextAction()).performTextInput("квартир")
        compose.onNode(hasText("Цена до") and hasSetTextAction()).performTextInput("10000")
        compose.scrollClick("Применить поиск")
        compose.awaitText("Квартира посуточно у метро")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ремонт квартир под ключ")).fetchSemanticsNodes().isNotEmpty() }
        // 9 500 000 ₽ is above the range, the bicycle does not match the query.
        compose.onNodeWithText("Квартира 2-комнатная").assertDoesNotExist()
        compose.onNodeWithText("Велосипед горный").assertDoesNotExist()
        // After recreation the results must come back, and the saved filter is then read straight
        // from the preferences flow.
        compose.activityRule.scenario.recreate()
        compose.awaitText("Квартира посуточно у метро")
        val saved = runBlocking { (compose.activity.application as ZalvafenApp).graph.prefs.filter.first() }
        // The maximum price is kept as a Double: the typed 10000 becomes 10000.0.
        assertEquals("квартир" to 10000.0, saved.query to saved.maxPrice)
    }

    @Test
    fun groupedCardOpensTheSellersFeed() {
        compose.scrollClick("Показать ещё")
        compose.scrollClick("Смотреть все 3 объявления")
        compose.awaitText("Объявления продавца")
        compose.awaitText("Kia Rio 2019")
        compose.onNodeWithText("Автосалон Север · 3 объявл. на сайте").assertExists()
    }

    @Test
    fun outdatedPagingGivesAFreshFirstPage() {
        compose.awaitText("Велосипед горный")
        // A listing changed on the site since the first page: its next link is outdated.
        site.site.stamp++
        compose.scrollClick("Показать ещё")
        // The outdated link gives this notice and a fresh first page, from which the next page
        // loads the guitar as before.
        compose.awaitText("Страницы поиска устарели. Загружаем свежие объявления.")
        compose.scrollClick("Показать ещё")
        compose.scrollClick("Гитара акустическая")
    }

    @Test
    fun cachedFeedStaysWhenTheSiteIsDown() {
        compose.awaitText("Велосипед горный")
        // Closing the site makes the refresh fail; the feed already shown must stay next to the
        // error.
        site.site.close()
        compose.scrollClick("Обновить")
        compose.awaitText("Нет соединения", substring = true)
        compose.onNodeWithText("Велосипед горный").assertExists()
    }
}
