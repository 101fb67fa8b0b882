package ru.zalvafen.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.URI
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import ru.zalvafen.stubs.MarketSite

/** The stand-in site on the port the app points at (StandIns), fresh for each test. */
class SiteRule(private val start: Boolean = true) : ExternalResource() {
    lateinit var site: MarketSite

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<ZalvafenApp>()
        // WorkManager keeps the first test's Application otherwise.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        if (start) site = MarketSite(URI(System.getProperty("zalvafen.site")).port)
    }

    override fun after() {
        if (start) site.close()
    }
}

fun appRules(site: SiteRule): Pair<TestRule, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(site).around(compose) to compose
}

/** Waits for text that arrives through the app's network and database threads. */
fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot().printToString()); throw e }
