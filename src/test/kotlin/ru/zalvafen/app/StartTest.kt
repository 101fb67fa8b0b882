/*
 * Starts the app with SiteRule not started. The header and search tab must exist at once, and the
 * feed load must end in the no-connection message.
 */
package ru.zalvafen.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val rules = appRules(SiteRule(start = false))
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @Test
    fun startsWithHeaderAndHomeFeedAndSaysWhenTheSiteIsDown() {
        compose.onNodeWithText("Пихнём").assertExists()
        compose.onNodeWithText("Поиск").assertExists()
        compose.awaitText("Нет соединения", substring = true)
    }
}
