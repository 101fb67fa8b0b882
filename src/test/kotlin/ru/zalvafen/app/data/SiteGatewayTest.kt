/*
 * Runs SiteGateway and the clients built on it against a JDK HttpServer on a free loopback port.
 * Each test maps paths to handlers in routes, and unknown paths answer 404. Every request is
 * logged to seen as method, path and query, so tests can assert which calls went out and in what
 * order. The gateway sends no cookies.
 */
package ru.zalvafen.app.data

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.CookieJar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalvafen.app.domain.CallAttempt
import ru.zalvafen.app.domain.HttpFailure
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.SearchFilter

/** The gateway and the clients on it, against a server whose answers each test writes. */
class SiteGatewayTest {
    /**
     * Tests may reassign an entry mid-test to change the next answer for that path.
     */
    private val routes = mutableMapOf<String, HttpExchange.() -> Unit>()
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the OS pick a free port, which is read back from server.address for the
     * gateway's base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen += "${exchange.requestMethod} ${exchange.requestURI.path}${exchange.requestURI.query?.let { "?$it" }.orEmpty()}"
            (routes[exchange.requestURI.path] ?: { reply(404, "") }).invoke(exchange)
            exchange.close()
        }
        start()
    }
    private val gateway = SiteGateway("http://127.0.0.1:${server.address.port}/", CookieJar.NO_COOKIES)

    @After fun stop() = server.stop(0)

    /**
     * An empty body is announced with length -1, which HttpServer treats as no body; otherwise the
     * exact byte count is sent.
     */
    private fun HttpExchange.reply(status: Int, body: String, location: String? = null) {
        location?.let { responseHeaders.set("Location", it) }
        val bytes = body.toByteArray()
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private fun failure(block: suspend () -> Unit): Exception =
        assertThrows(Exception::class.java) { runBlocking { block() } } as Exception

    @Test
    fun redirectsStayOnTheSiteAndAreBounded() = runBlocking {
        routes["/done"] = { reply(200, "готово") }
        routes["/post"] = { reply(303, "", "done") }
        routes["/keep"] = { reply(307, "", "/done") }
        routes["/private"] = { reply(302, "", "/login") }
        routes["/away"] = { reply(302, "", "http://elsewhere.example/") }
        routes["/loop"] = { reply(302, "", "/loop") }
        // A 303 turns the POST into a GET of the relative target, while a 307 keeps POST, as seen
        // records.
        assertEquals("готово", gateway.post("/post", mapOf("a" to "1")))
        assertEquals("готово", gateway.post("/keep", mapOf("a" to "1")))
        assertEquals(listOf("POST /post", "GET /done", "POST /keep", "POST /done"), seen.toList())
        // A redirect to /login becomes a sign-in error, and one to another host is refused instead
        // of followed.
        assertEquals("Войдите в аккаунт", failure { gateway.get("/private") }.message)
        assertEquals("Недопустимый адрес сервера", failure { gateway.get("/away") }.message)
        seen.clear()
        assertEquals("Слишком много переходов сервера", failure { gateway.get("/loop") }.message)
        // The self-redirect is cut off after five requests in all.
        assertEquals(5, seen.size)
    }

    @Test
    fun errorsCarryTheSitesOrTheAppsMessage() {
        routes["/stale"] = { reply(409, "") }
        routes["/api"] = { reply(400, """{"error":{"code":"phone","message":"Неверный номер"}}""") }
        routes["/broken"] = { reply(500, "<script>alert('Сбой сервера')</script>") }
        val stale = failure { gateway.get("/stale") } as HttpFailure
        // An empty 409 gets the app's own message, a JSON body supplies code and message, and the
        // 500's message is taken from its script.
        assertEquals(409 to "Страницы ленты устарели. Обновите объявления.", stale.status to stale.message)
        val api = failure { gateway.get("/api") } as HttpFailure
        assertEquals("phone" to "Неверный номер", api.code to api.message)
        assertEquals("Сбой сервера", failure { gateway.get("/broken") }.message)
    }

    @Test
    fun connectionCheckFallsBackToRegionsOn404() = runBlocking {
        routes["/api/regions"] = { reply(200, """[{"id":"50","name":"Московская область"}]""") }
        // With no /health/ready route the check passes on a non-empty region list and fails on an
        // empty one. Once health answers "starting", it fails on that.
        gateway.checkConnection()
        routes["/api/regions"] = { reply(200, "[]") }
        assertEquals("Не удалось загрузить список регионов", failure { gateway.checkConnection() }.message)
        routes["/health/ready"] = { reply(200, """{"status":"starting"}""") }
        assertEquals("Не удалось проверить состояние сервера", failure { gateway.checkConnection() }.message)
    }

    @Test
    fun proofOfWorkStartsWithTwoZeroBytes() = runBlocking {
        val challenge = "ab".repeat(32)
        // The nonce from solvePow, appended to the 64-hex-digit challenge, must give a SHA-256
        // hash whose first two bytes are zero.
        val hash = MessageDigest.getInstance("SHA-256").digest("$challenge${gateway.solvePow(challenge)}".toByteArray())
        assertEquals(0 to 0, hash[0].toInt() to hash[1].toInt())
    }

    @Test
    fun feedClientSendsTheFilterOnlyOnTheRootFeed() = runBlocking {
        routes["/"] = { reply(200, """<div class="product-grid"></div>""") }
        routes["/seller/3"] = routes["/"]!!
        val client = FeedClient(gateway)
        client.page(SearchFilter(query = "диван", category = "Разное", region = "50", city = 10, sort = "cheap"), favorite = true)
        client.page(SearchFilter(region = "50"))
        client.page(SearchFilter())
        client.page(SearchFilter(query = "x", locationSelectionRequired = true), "/seller/3")
        // A city adds mode=city, a region alone mode=region, and no region gives an empty region
        // and mode=all. favorite adds fav=1, and the seller path gets no query.
        assertEquals(listOf(
            "GET /?region=50&mode=city&city=10&q=диван&category=Разное&sort=cheap&fav=1",
            "GET /?region=50&mode=region", "GET /?region=&mode=all", "GET /seller/3"), seen.toList())
        val refused = failure { client.page(SearchFilter(locationSelectionRequired = true)) }
        assertEquals("Выберите регион и город в настройках поиска.", refused.message)
        // A filter needing a location is refused before any request, so seen still holds four.
        assertEquals(4, seen.size)
    }

    @Test
    fun favouriteOfUnknownOutcomeIsRecheckedFromTheFavouritesFeed() = runBlocking {
        val service = FavoriteService(gateway)
        routes["/api/toggle_favorite"] = { reply(200, """{"favorite":true}""") }
        assertTrue(service.toggle(7))
        routes["/api/toggle_favorite"] = { reply(200, """{"favorite":"true"}""") }
        // Only a boolean confirms a toggle; the string "true" is refused.
        assertTrue(failure { service.toggle(7) }.message!!.startsWith("Не удалось подтвердить изменение избранного"))
        routes["/"] = { reply(200, """<div class="product-grid"><div class="card"><a href="/item/7">x</a></div></div>""") }
        seen.clear()
        assertTrue(service.toggle(7))
        // After that unconfirmed reply, toggling 7 makes no POST. It only reads /?fav=1 and finds
        // /item/7 in the grid.
        assertEquals(listOf("GET /?fav=1"), seen.toList())
        routes["/api/toggle_favorite"] = { reply(404, "") }
        assertTrue(failure { service.toggle(8) } is HttpFailure)
        seen.clear()
        assertTrue(failure { service.toggle(8) } is HttpFailure)
        // Unlike the unconfirmed case, a failed 404 toggle of 8 simply posts again.
        assertEquals(listOf("POST /api/toggle_favorite"), seen.toList())
    }

    @Test
    fun flashCallExpiresOnTheClientsClock() = runBlocking {
        routes["/login"] = { reply(200, """<input id="ct" value="t"><input id="pow_challenge" value="${"0f".repeat(32)}">""") }
        routes["/api/request_call"] = { reply(200, """{"attempt_id":"a1","call_number":"+78001234567","remaining_seconds":90}""") }
        val client = FlashCallClient(gateway) { 1000L }
        // The clock is fixed at 1000 ms, so 90 remaining seconds give an expiry of 91 000 ms.
        assertEquals(CallAttempt("a1", "+78001234567", 91_000L), client.start("+79990001122", "Олег", null))
        seen.clear()
        val late = FlashCallClient(gateway) { 91_000L }
        assertEquals("Время ожидания закончилось. Получите номер заново.", failure { late.confirm(CallAttempt("a1", "+7", 91_000L)) }.message)
        // At exactly the expiry, confirm fails without sending anything.
        assertTrue(seen.isEmpty())
    }
}
