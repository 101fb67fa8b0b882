package ru.zalvafen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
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
        compose.onNodeWithText("15 000 ₽").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Показать ещё"))
        compose.onNodeWithText("Показать ещё").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Гитара акустическая"))
        compose.onNodeWithText("Гитара акустическая").assertExists()
    }
}
