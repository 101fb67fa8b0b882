/*
 * Drives MainActivity under Robolectric through the settings screen: the server check, a deep
 * link, and the home-screen widget. Each test gets its JUnit rule chain and compose rule from
 * appRules, while SiteRule serves the site. Tests log in with compose.login against site.site and
 * then open settings through the account menu. The widget test binds widget id 7 to
 * ZalvafenWidgetReceiver through the shadow AppWidgetManager. It then reads the widget's rendered
 * views through awaitWidget, which advances the main looper because the widget updates on delayed
 * work.
 */
package ru.zalvafen.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.zalvafen.app.widget.ZalvafenWidgetReceiver

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Kept in a field so tests can reach site.site to close it or change a seller's balance.
     */
    private val site = SiteRule()
    /**
     * A pair: the chained rule to register, and the compose rule that drives the UI.
     */
    private val rules = appRules(site)
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    /**
     * Opens the account menu and picks settings, then waits for the server-check button so later
     * clicks land on the settings screen.
     */
    private fun openSettings() {
        compose.onNodeWithText("Кабинет⌄").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.awaitText("Проверить сервер")
    }

    @Test
    fun checksTheServerThenSaysWhenItIsDown() {
        compose.login(site.site)
        openSettings()
        compose.scrollClick("Проверить сервер")
        compose.awaitText("Сервер доступен")
        // With the server closed, the second check must show the no-connection text, which is
        // matched as a substring.
        site.site.close()
        compose.scrollClick("Проверить сервер")
        compose.awaitText("Нет соединения", substring = true)
    }

    @Test
    fun searchLinkOpensTheSearchRoute() {
        compose.awaitText("Велосипед горный")
        // The launch intent is saved before the link replaces the activity's intent, so it can be
        // put back at the end.
        val launch = compose.activity.intent
        compose.activityRule.scenario.onActivity {
            // As the system delivers a link to the running, single-top activity.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("zalvafen://app/search")))
        }
        compose.awaitText("Применить поиск")
        // ActivityScenario finds its activity by the launch intent.
        compose.activityRule.scenario.onActivity { it.intent = launch }
    }

    @Test
    fun widgetShowsTheBalanceOnlyWithTheSettingOnAndTheLockOff() {
        val context = compose.activity.application
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(7, AppWidgetProviderInfo().apply {
            provider = ComponentName(context, ZalvafenWidgetReceiver::class.java); minWidth = 250; minHeight = 110
        })
        compose.login(site.site)
        openSettings()
        // Toggle 1 turns the balance on the widget on; toggle 0, used further down, raises a
        // biometric prompt.
        compose.onAllNodes(isToggleable())[1].performClick()
        awaitWidget("Баланс: 1250 пихкоинов")
        // Only the server-side balance changes, so the 777 can reach the widget only through its
        // refresh.
        site.site.sellers.first { it.phone == "+79990001122" }.balance = 777
        // «Обновить»: the widget's one view with a click listener.
        clickable(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(7))!!.performClick()
        awaitWidget("Баланс: 777 пихкоинов")
        compose.onAllNodes(isToggleable())[0].performClick()
        // Gives the biometric prompt up to 50 steps of 100 ms looper time to appear before it is
        // approved.
        repeat(50) { if (ShadowBiometricPrompt.getCurrentPrompt() == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitWidget("Баланс скрыт")
    }

    /**
     * Polls widget 7 up to 150 times, each time advancing the main looper 100 ms and sleeping 20
     * ms. It returns once any TextView line contains the text, and otherwise fails listing the
     * lines last seen.
     */
    private fun awaitWidget(text: String) {
        val manager = shadowOf(AppWidgetManager.getInstance(compose.activity.application))
        repeat(150) {
            // Glance posts delayed work: the main looper must move on in time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            manager.getViewFor(7)?.let { if (texts(it).any { line -> text in line }) return }
        }
        fail("Виджет не показал «$text»: ${manager.getViewFor(7)?.let(::texts)}")
    }

    /**
     * Depth-first search that checks a view before its children; it returns null when no view has
     * a click listener.
     */
    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) }
    }

    /**
     * Text of every TextView in the tree in child order; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
