/*
 * Exercises SiteRepository as wired in the app graph, with its SessionStore cookies, preferences
 * and Room DAO, against the site that SiteRule serves. login requests a flash call and has
 * site.site simulate the incoming call from the given number. It then finishes the call, leaving a
 * signed-in session. Tests check both the thrown messages and the local state left behind.
 */
package ru.zalvafen.app.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvafen.app.SiteRule
import ru.zalvafen.app.ZalvafenApp
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.ListingDetail
import ru.zalvafen.app.domain.PublishDraft

/** SiteRepository with the app's own session, settings and database, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class SiteRepositoryTest {
    @get:Rule val site = SiteRule()
    private val graph = ApplicationProvider.getApplicationContext<ZalvafenApp>().graph
    private val repo = graph.repository

    private fun message(block: suspend () -> Unit): String? =
        assertThrows(Exception::class.java) { runBlocking { block() } }.message

    private suspend fun login() {
        // The call must reach site.site between requestCall and finishCall, or finishCall returns
        // false.
        val attempt = repo.requestCall("+79990001122", "Олег", null)
        site.site.incomingCall("+79990001122", attempt.number)
        assertTrue(repo.finishCall(attempt))
    }

    @Test
    fun finishingACallWaitsConfirmsOrDropsAnExpiredAttempt() = runBlocking {
        val attempt = repo.requestCall("+79990001122", "Олег", null)
        assertEquals(attempt, graph.prefs.call.first())
        // Before any call arrives, finishCall returns false and keeps the stored attempt.
        assertFalse(repo.finishCall(attempt))
        assertEquals(attempt, graph.prefs.call.first())
        // An attempt already past its expiry throws and clears the stored attempt.
        assertEquals("Время ожидания закончилось. Получите номер заново.", message { repo.finishCall(attempt.copy(expiresAt = 0)) })
        assertNull(graph.prefs.call.first())
        site.site.incomingCall("+79990001122", attempt.number)
        assertTrue(repo.finishCall(attempt))
        assertEquals(true to 1250L, graph.session.loggedIn() to graph.prefs.balance.first())
        // The session cookie outlives the store that received it.
        assertTrue(SessionStore(ApplicationProvider.getApplicationContext()).loggedIn())
    }

    @Test
    fun sessionCookieExpires() {
        val url = site.site.url.toHttpUrl()
        // Max-Age=1 and the 1.1 s sleep let the cookie lapse in real time.
        graph.session.saveFromResponse(url, listOf(Cookie.parse(url, "session_token=x; Max-Age=1")!!))
        assertTrue(graph.session.loggedIn())
        Thread.sleep(1100)
        assertFalse(graph.session.loggedIn())
    }

    @Test
    fun cookiesFromTwoHostsOutliveTheStore() {
        val main = site.site.url.toHttpUrl()
        val other = "https://img.market.example/".toHttpUrl()
        graph.session.saveFromResponse(main, listOf(Cookie.parse(main, "session_token=x; Max-Age=600")!!))
        // A cookie set from img.market.example for the parent domain must come back for
        // market.example, and only the session cookie for the site.
        graph.session.saveFromResponse(other, listOf(Cookie.parse(other, "cdn=y; Domain=market.example; Max-Age=600")!!))
        val restarted = SessionStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("session_token"), restarted.loadForRequest(main).map { it.name })
        assertEquals(listOf("cdn"), restarted.loadForRequest("https://market.example/".toHttpUrl()).map { it.name })
    }

    @Test
    fun contactIsDecodedAndABadReplyRefused() = runBlocking {
        login()
        assertEquals("+79161234567", repo.contact(repo.detail("/item/101")))
        val detail = ListingDetail(Listing("/item/1", "x", "1"), "", emptyList(), "t", "c", "Войдите", emptyList())
        // Without a token the detail's own contact message is thrown; without CSRF, a protection
        // error.
        assertEquals("Войдите", message { repo.contact(detail.copy(contactToken = null)) })
        assertEquals("Не удалось получить защиту запроса", message { repo.contact(detail.copy(csrf = null)) })
        var reply = ""
        // Answers every request with 200 and the current reply; other shares the graph's session,
        // DAO and prefs but targets this server.
        val bad = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.write(reply.toByteArray()); it.close() }
            start()
        }
        val other = SiteRepository(SiteGateway("http://127.0.0.1:${bad.address.port}/", graph.session), graph.db.dao(), graph.session, graph.prefs)
        // "bm90IGEgcGhvbmU=" is base64 of text that is no number; "%%%" is no base64 at all.
        listOf("bm90IGEgcGhvbmU=", "%%%").forEach {
            reply = it
            assertEquals("Сервер не вернул номер телефона", message { other.contact(detail) })
        }
        bad.stop(0)
    }

    @Test
    fun publishChecksComeBeforeTheUpload() = runBlocking {
        login()
        val draft = PublishDraft("Самовар", "", "100", "Разное", "11", "50", 10, "show", listOf(ByteArray(10)))
        // 251 "я" are 502 UTF-8 bytes, over 500; the 250 used below make exactly 500.
        assertEquals("Проверьте название (до 500 байт)", message { repo.publish(draft.copy(title = "я".repeat(251))) })
        assertEquals("Укажите корректную цену", message { repo.publish(draft.copy(price = "сто")) })
        val photos = "Добавьте от 1 до 10 фото общим размером до 3,7 МБ"
        // Eleven photos exceed ten, and one of 3 700 001 bytes exceeds the size cap.
        assertEquals(photos, message { repo.publish(draft.copy(photos = List(11) { ByteArray(1) })) })
        assertEquals(photos, message { repo.publish(draft.copy(photos = listOf(ByteArray(3_700_001)))) })
        assertEquals("Выберите город в подтверждённом регионе аккаунта", message { repo.publish(draft.copy(region = "77")) })
        // None of the refused drafts uploaded anything; only the valid one adds a single upload.
        assertTrue(site.site.uploads.isEmpty())
        repo.publish(draft.copy(title = "я".repeat(250)))
        assertEquals(1, site.site.uploads.size)
    }

    @Test
    fun onlyOwnListingsArePromotedOrDeleted() = runBlocking {
        login()
        val foreign = Listing("/item/101", "Велосипед горный", "15 000 ₽")
        assertEquals("Поднимать можно только свои опубликованные объявления", message { repo.bump(foreign) })
        assertEquals("Поднимать можно только свои опубликованные объявления", message { repo.bump(Listing("/item/302", "Книги", "")) })
        assertEquals("Это не ваше объявление", message { repo.delete(foreign) })
        site.site.bumpPrice = 5000
        // With bumpPrice 5000, the bump is refused for lack of coins, and the message names the
        // price.
        assertEquals("Недостаточно пихкоинов: нужно 5000", message { repo.bump(Listing("/item/301", "Гитара", "")) })
    }

    @Test
    fun aLostSessionClearsTheAccountsLocalData() = runBlocking {
        login()
        graph.db.dao().favorite(FavoriteCache("/item/101", "{}"))
        // With the server's sessions gone, the profile load fails. The repository must then sign
        // out, drop the balance and delete local favourites.
        site.site.sessions.clear()
        assertEquals("Войдите в аккаунт", message { repo.profile() })
        assertEquals(listOf(false, null, 0), listOf(graph.session.loggedIn(), graph.prefs.balance.first(), graph.db.dao().allFavorites().size))
    }
}
