package ru.zalvafen.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.datastore.preferences.core.edit
import java.net.URI
import kotlinx.coroutines.runBlocking
import ru.zalvafen.app.data.settings
import ru.zalvafen.app.ui.MarketViewModel
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import ru.zalvafen.stubs.MarketSite

/** The stand-in site on the port the app points at (StandIns), fresh for each test. */
class SiteRule(private val start: Boolean = true) : ExternalResource() {
    lateinit var site: MarketSite

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<ZalvafenApp>()
        // WorkManager keeps the first test's Application otherwise.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // DataStore keeps one instance per process; each test starts with empty settings.
        runBlocking { context.settings.edit { it.clear() } }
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

/** Scrolls the screen's list to the text and clicks it. */
fun AndroidComposeTestRule<*, *>.scrollClick(text: String) {
    // A lazy list composes only what is shown: the scroll finds the text once it has arrived.
    // A dialog's text is already there; text in a list may need scrolling to.
    waitUntil(15_000) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }
    // A button is clickable only once the running action is over.
    waitUntil(15_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    // The click action itself: a snackbar may lie over the node's centre.
    onAllNodes(hasText(text) and isEnabled()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/** Signs in through the login screen; the stand-in's phone network delivers the call. */
fun AndroidComposeTestRule<*, *>.login(site: MarketSite, phone: String = "+79990001122", name: String = "Олег") {
    onNodeWithText("Войти").performClick()
    awaitText("Телефон")
    onNode(hasText("Телефон") and hasSetTextAction()).performTextInput(phone)
    onNode(hasText("Имя") and hasSetTextAction()).performTextInput(name)
    scrollClick("Получить номер")
    awaitText("Позвоните на номер")
    val number = onAllNodes(hasText("+7800", substring = true)).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text
    // The screen checks the call as it opens and every five seconds of the test clock (a frame per
    // waitUntil poll). The test's effect dispatcher is unconfined and would resume such a check, and
    // the navigation after it, on a worker thread; so the clock is held, a running check let finish,
    // and only the button's check, on the main thread, sees the call.
    mainClock.autoAdvance = false
    val vm = ViewModelProvider(activity)[MarketViewModel::class.java]
    val checking = MarketViewModel::class.java.getDeclaredField("checking").apply { isAccessible = true }
    // The number may show before the request's action ends: «Я позвонил» stays disabled until then.
    val calm = { shadowOf(Looper.getMainLooper()).idle(); !checking.getBoolean(vm) && !vm.state.value.busy }
    waitUntil(15_000, calm)
    // A frame shows the button enabled; a check it may start is let finish too.
    mainClock.advanceTimeByFrame()
    waitUntil(15_000, calm)
    site.incomingCall(phone, number)
    onNode(hasText("Я позвонил") and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    // A held clock leaves the main looper to the test.
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.loggedIn }
    mainClock.autoAdvance = true
    awaitText("Вы вошли в аккаунт")
}

/** Waits for text that arrives through the app's network and database threads. */
fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot().printToString()); throw e }
