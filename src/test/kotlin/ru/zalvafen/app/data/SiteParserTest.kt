/*
 * Feeds SiteParser pages fetched from a live MarketSite, plus hand-written HTML for the cases it
 * must refuse. It checks both the extracted values and the exact MarketException messages. Session
 * t, bound to user 4 with CSRF c5rf, is registered up front, so pages fetched with session = true
 * are the signed-in versions.
 */
package ru.zalvafen.app.data

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.stubs.MarketSite

/** SiteParser on the stand-in's pages, and on the pages it must refuse. */
class SiteParserTest {
    private val site = MarketSite()
    private val cookie = "session_token=t".also { site.sessions["t"] = MarketSite.Session(4, "c5rf") }

    @After fun stop() = site.close()

    private fun get(path: String, session: Boolean = false): String {
        // path is joined to site.url without its leading slash.
        val connection = URL(site.url + path.trimStart('/')).openConnection() as HttpURLConnection
        if (session) connection.setRequestProperty("Cookie", cookie)
        return connection.inputStream.use { String(it.readBytes()) }
    }

    /**
     * Only a MarketException passes; any other exception fails the test.
     */
    private fun message(block: () -> Unit) = assertThrows(MarketException::class.java, block).message

    @Test
    fun feedReadsCardsGroupsAndPaging() {
        val first = SiteParser.feed(get("/"))
        assertEquals(6, first.items.size)
        val bike = first.items.first()
        assertEquals(listOf("/item/101", "Разное", "/seller/1", "/uploads/bike-1.png", 15000.0),
            listOf(bike.path, bike.category, bike.sellerPath, bike.image, bike.numericPrice))
        // The first page links to a second, which has no next page and carries exactly one grouped
        // seller card.
        val second = SiteParser.feed(get(first.nextPath!!))
        assertNull(second.nextPath)
        val group = second.items.single { it.group }
        assertEquals(listOf("/seller/3", "/seller/3", "Автосалон Север", 3, "Смотреть все 3 объявления", "gold", "Москва, Москва"),
            listOf(group.path, group.sellerPath, group.sellerName, group.groupCount, group.openLabel, group.highlight, group.location))
        assertEquals("Автосалон Север · 3 объявл. на сайте", SiteParser.feed(get("/seller/3")).sellerSummary)
    }

    @Test
    fun feedTellsEmptyResultsFromOutagesAndUnknownPages() {
        assertTrue(SiteParser.feed(get("/?q=" + MarketSite.enc("дирижабль"))).items.isEmpty())
        // A search with no hits is just empty. An outage notice maps to a retry message, and
        // unknown markup maps to an update-the-app message.
        assertEquals("Поиск временно недоступен. Повторите позже.", message { SiteParser.feed("<p>Лента временно недоступна</p>") })
        assertEquals("Формат ленты изменился. Обновите приложение.", message { SiteParser.feed("<p>Привет</p>") })
    }

    @Test
    fun detailGivesTokenCsrfAndOnlyAllowedMessengerLinks() {
        val signedIn = SiteParser.detail(get("/item/101", session = true), "/item/101")
        assertEquals(listOf(true, "c5rf", listOf("https://t.me/ivan_bikes"), 3),
            listOf(signedIn.contactToken != null, signedIn.csrf, signedIn.links, signedIn.images.size))
        val guest = SiteParser.detail(get("/item/101"), "/item/101")
        assertEquals(null to "Войдите, чтобы увидеть телефон", guest.contactToken to guest.contactMessage)
        val links = SiteParser.detail("""<div class="item-details"><h1>X</h1><div class="item-description">
            https://t.me/a. https://wa.me/1 <a href="https://evil.example/x">x</a> <a href="https://t.me:8443/b">b</a>
            <a href="https://user@t.me/c">c</a> <a href="http://t.me/d">d</a></div></div>""", "/item/1").links
        // Bare description links count, minus the trailing period. Other hosts, a nonstandard
        // port, user info and plain http are dropped.
        assertEquals(listOf("https://t.me/a", "https://wa.me/1"), links)
        assertEquals("Объявление недоступно или снято с публикации.", message { SiteParser.detail("<p></p>", "/item/1") })
    }

    @Test
    fun profileReadsBalanceStatusesAndRefusesAGuestPage() {
        val profile = SiteParser.profile(get("/my", session = true))
        assertEquals(listOf("Олег", 1250L, "c5rf"), listOf(profile.name, profile.balance, profile.csrf))
        assertEquals(listOf("Опубликовано", "На модерации"), profile.listings.map { it.status })
        val debt = """<div class="profile-name">Я</div><div class="profile-balance"><strong>-1 250</strong></div>
            <input name="csrf_token" value="x"><div class="container"><div class="card pending_deletion">
            <div class="title"><a href="/item/5">A</a></div></div></div>"""
        // "-1 250" reads as -1250, and the pending_deletion class maps to the trash status.
        assertEquals(-1250L to "В корзине", SiteParser.profile(debt).let { it.balance to it.listings.single().status })
        assertEquals("Войдите в аккаунт", message { SiteParser.profile("<p>Вход</p>") })
    }

    @Test
    fun loginAndSellFormsAreReadOrRefused() {
        assertTrue(Regex("[a-f0-9]{64}").matches(SiteParser.challenge(get("/login")).challenge))
        assertEquals("Не удалось получить форму входа", message { SiteParser.challenge("""<input id="pow_challenge" value="${"a".repeat(64)}">""") })
        // Without ct the form counts as missing; with a non-hex challenge the check counts as
        // failed.
        assertEquals("Не удалось получить проверку входа", message { SiteParser.challenge("""<input id="ct" value="t"><input id="pow_challenge" value="xyz">""") })
        val form = SiteParser.sell(get("/sell", session = true))
        assertEquals(listOf("c5rf", "50", 5), listOf(form.csrf, form.region, form.categories.size))
        assertTrue(form.leaves.any { it.name == "Электроника" && it.category == "Разное" })
        // Only the failure is checked, not which exception is thrown.
        assertFalse(runCatching { SiteParser.sell("<p>Войдите</p>") }.isSuccess)
    }
}
