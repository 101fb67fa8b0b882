/*
 * Robolectric tests of the listing detail: photos, price and share text, opening a Telegram link,
 * a listing removed from the site, dialling the seller, and hiding then restoring a listing.
 * Outside apps are faked by registering an activity with an intent filter in the shadow package
 * manager, and started intents are read back from the shadow activity.
 */
package ru.zalvafen.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val site = SiteRule()
    private val rules = appRules(site)
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @Test
    fun opensAListingWithItsPhotos() {
        compose.scrollClick("Велосипед горный")
        compose.awaitText("Почти новый", substring = true)
        compose.onNodeWithText("15 000 ₽", substring = true).assertExists()
        // Three photos give a counter starting at 1 / 3.
        compose.onNodeWithText("1 / 3", substring = true).assertExists()
        compose.onNodeWithText("Войдите, чтобы увидеть телефон").assertExists()
        compose.scrollClick("Поделиться")
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, and the
        // text is read from that inner intent.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Non-breaking spaces in the price are turned into plain ones before comparing.
        assertEquals("Велосипед горный\n15 000 ₽\nhttps://market.example/item/101", shared.getStringExtra(Intent.EXTRA_TEXT)?.replace('\u00a0', ' '))
        val telegram = ComponentName("org.telegram", "org.telegram.Open")
        // Registers a handler for https links on t.me so the link has an activity to resolve to.
        shadowOf(compose.activity.packageManager).apply {
            addActivityIfNotPresent(telegram)
            addIntentFilterForActivity(telegram, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("t.me", null)
            })
        }
        compose.scrollClick("https://t.me/ivan_bikes")
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals("https://t.me/ivan_bikes", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun aListingTheSiteNoLongerHasSaysSo() {
        compose.awaitText("Велосипед горный")
        // The listing is removed on the site after the feed has shown it, so opening it finds
        // nothing there.
        site.site.items.removeIf { it.id == 101 }
        compose.scrollClick("Велосипед горный")
        compose.awaitText("Объявление или раздел недоступны")
    }

    @Test
    fun dialsTheSellerThenHidesAndRestoresTheListing() {
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dial")
        // A dialer that takes ACTION_DIAL with tel: URIs.
        shadowOf(compose.activity.packageManager).apply {
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        compose.login(site.site)
        compose.onNodeWithText("Пихнём").performClick()
        compose.scrollClick("Велосипед горный")
        compose.scrollClick("Показать телефон")
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val dial = shadowOf(compose.activity).nextStartedActivity
        // Action and number are compared as one pair, so a failure shows both.
        assertEquals(Intent.ACTION_DIAL to "+79161234567", dial.action to dial.data?.schemeSpecificPart)
        // Going to STARTED and back to RESUMED acts out a return from the dialer, after which the
        // hide offer is expected.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitText("Скрыть объявление")
        compose.scrollClick("Скрыть объявление")
        compose.onNodeWithText("Пихнём").performClick()
        compose.awaitText("Диван угловой")
        // The hidden listing is gone from the feed while the other one stays.
        compose.onNodeWithText("Велосипед горный").assertDoesNotExist()
        compose.onNodeWithText("Кабинет⌄").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.scrollClick("Вернуть скрытые объявления")
        compose.onNodeWithText("Пихнём").performClick()
        compose.awaitText("Велосипед горный")
    }
}
