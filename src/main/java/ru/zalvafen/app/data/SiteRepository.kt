/*
 * Implements MarketRepository on top of SiteGateway, MarketDao, SessionStore and Preferences. Feed
 * pages and favorites are written to the DAO as serialized JSON, and observeFeed and
 * observeFavorites re-emit those rows as lists. City and region lookups are stored when they load
 * and are served from the store if the network throws IOException. prepare runs the stored-data
 * upgrade at most once per instance, with a mutex around it. The logout path and the profile
 * call's "Войдите в аккаунт" error both clear the session, the account preferences and the cached
 * favorites.
 */
package ru.zalvafen.app.data

import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.zalvafen.app.domain.CallAttempt
import ru.zalvafen.app.domain.CityPage
import ru.zalvafen.app.domain.Coordinates
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.ListingDetail
import ru.zalvafen.app.domain.ListingPage
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.MarketRepository
import ru.zalvafen.app.domain.Profile
import ru.zalvafen.app.domain.PublishDraft
import ru.zalvafen.app.domain.Region
import ru.zalvafen.app.domain.SearchFilter
import ru.zalvafen.app.domain.SellForm

class SiteRepository(
    private val gateway: SiteGateway,
    private val dao: MarketDao,
    private val session: SessionStore,
    private val prefs: Preferences
) : MarketRepository {
    private val json: Json = StoredData.json
    private val flash = FlashCallClient(gateway)
    private val favoritesApi = FavoriteService(gateway)
    private val feedClient = FeedClient(gateway)
    /**
     * Guards prepare so that concurrent callers cannot run the upgrade twice; prepared is only
     * read and written while this lock is held.
     */
    private val preparation = Mutex()
    private var prepared = false

    suspend fun prepare() {
        preparation.withLock {
            if (!prepared) {
                // The DAO is upgraded before the preferences. If either step throws, prepared
                // stays false and the next call tries again.
                if (!prefs.compatibilityReady.first()) { dao.upgradeStoredData(); prefs.upgradeStoredData() }
                prepared = true
            }
        }
    }
    suspend fun checkConnection() { gateway.checkConnection() }

    /**
     * Emits an empty list when the key has no cache row or its JSON fails to decode, so a broken
     * entry does not break collectors.
     */
    override fun observeFeed(key: String): Flow<List<Listing>> = dao.feed(key).map { cache ->
        cache?.let { runCatching { json.decodeFromString(ListSerializer(Listing.serializer()), it.json) }.getOrNull() }.orEmpty()
    }
    /**
     * A row that fails to decode is skipped on its own and does not fail the whole list.
     */
    override fun observeFavorites(): Flow<List<Listing>> = dao.favorites().map { rows ->
        rows.mapNotNull { runCatching { json.decodeFromString(Listing.serializer(), it.json) }.getOrNull() }
    }

    override suspend fun feed(filter: SearchFilter, path: String?, favorite: Boolean) = feedClient.page(filter, path, favorite)

    /**
     * With append, the new page goes after the cached list for the key, and distinctBy keeps the
     * first entry per path. For example, cached [a,b] plus page [b,c] stores [a,b,c], with b taken
     * from the cache. Without append, only this page is stored.
     */
    override suspend fun refresh(filter: SearchFilter, key: String, path: String?, append: Boolean): ListingPage {
        val page = feedClient.page(filter, path)
        val previous = if (append) dao.cached(key)?.let { json.decodeFromString(ListSerializer(Listing.serializer()), it.json) }.orEmpty() else emptyList()
        dao.cache(FeedCache(key = key, json = json.encodeToString(ListSerializer(Listing.serializer()), (previous + page.items).distinctBy { it.path }), savedAt = System.currentTimeMillis()))
        return page
    }

    override suspend fun detail(path: String) = SiteParser.detail(gateway.get(path), path)

    /**
     * The cache is written with the state returned by the server, not with a flipped local flag.
     */
    override suspend fun favorite(item: Listing): Boolean {
        if (!session.loggedIn()) throw MarketException("Войдите в аккаунт, чтобы сохранять избранное")
        val id = item.id ?: throw MarketException("Откройте конкретное объявление продавца")
        val confirmed = favoritesApi.toggle(id)
        try {
            dao.applyFavorite(item.path, json.encodeToString(Listing.serializer(), item.copy(favorite = confirmed)), confirmed)
        } catch (error: Exception) {
            // The server has already applied the change; only the local cache is out of date.
            favoritesApi.requireRecheck(id)
            // requireRecheck has already run, so even a cancelled call marks the id for recheck.
            // Other errors become a user message.
            if (error is CancellationException) throw error
            throw MarketException("Сервер подтвердил состояние избранного. Не удалось обновить сохранённый список; обновите избранное.")
        }
        return confirmed
    }

    /**
     * Follows nextPath for at most 100 pages. Favorites are replaced only after every page has
     * loaded, so a failure partway through leaves the old cache in place.
     */
    suspend fun syncFavorites() {
        if (!session.loggedIn()) return
        val items = mutableListOf<Listing>()
        var next: String? = null; var pages = 0
        do { val page = feed(SearchFilter(), next, true); items += page.items; next = page.nextPath; pages++ } while (next != null && pages < 100)
        // If a next page still remains after 100 pages, this throws instead of storing a partial
        // list.
        if (next != null) throw MarketException("Не удалось загрузить весь список избранного")
        dao.replaceFavorites(items.map { FavoriteCache(it.path, json.encodeToString(Listing.serializer(), it.copy(favorite = true))) })
    }

    /**
     * The balance is saved only when a session exists. Only the exact message "Войдите в аккаунт"
     * triggers the account wipe, and the exception is rethrown in every case.
     */
    override suspend fun profile(): Profile = try {
        SiteParser.profile(gateway.get("/my")).also { if (session.loggedIn()) prefs.balance(it.balance) }
    } catch (e: MarketException) {
        if (e.message == "Войдите в аккаунт") { session.clear(); prefs.clearAccount(); dao.clearFavorites() }; throw e
    }

    override suspend fun regions() = json.decodeFromString(ListSerializer(Region.serializer()), cachedLocation("regions") { gateway.get("/api/regions") })
    override suspend fun cities(region: String, query: String, page: Int): CityPage {
        // The cache key includes the region, query and page, so each combination is stored
        // separately.
        val path = gateway.url("/api/cities").newBuilder().addQueryParameter("region", region).addQueryParameter("q", query).addQueryParameter("page", page.toString()).build().toString()
        return json.decodeFromString(CityPage.serializer(), cachedLocation("cities:$region:$query:$page") { gateway.get(path) })
    }

    // Falls back to the stored copy when the network request fails.
    private suspend fun cachedLocation(key: String, load: suspend () -> String): String = try {
        // A successful load always overwrites the stored copy. Only IOException falls back, and if
        // nothing is stored the original error is rethrown.
        load().also { dao.location(LocationCache(key, it)) }
    } catch (error: IOException) {
        dao.location(key)?.json ?: throw error
    }

    /**
     * The attempt is handed to prefs.call so that finishCall can later clear it.
     */
    override suspend fun requestCall(phone: String, name: String, gps: Coordinates?) =
        flash.start(phone, name, gps).also { prefs.call(it) }

    override suspend fun finishCall(attempt: CallAttempt): Boolean {
        // An expiry equal to the current time already counts as expired. The stored attempt is
        // cleared before the error is thrown.
        if (System.currentTimeMillis() >= attempt.expiresAt) { prefs.call(null); throw MarketException("Время ожидания закончилось. Получите номер заново.") }
        // A null from confirm means the call is not confirmed yet. The attempt stays stored so the
        // caller can retry.
        val authenticated = flash.confirm(attempt) ?: return false
        // The attempt is not cleared here, so it can be confirmed again.
        if (!session.loggedIn()) throw MarketException("Сервер не создал сессию")
        prefs.call(null); prefs.balance(authenticated.balance); return true
    }

    override suspend fun contact(detail: ListingDetail): String {
        // A missing token reports the detail page's own contactMessage.
        val token = detail.contactToken ?: throw MarketException(detail.contactMessage)
        val csrf = detail.csrf ?: throw MarketException("Не удалось получить защиту запроса")
        val encoded = gateway.post("/api/secure_phone/$token", mapOf("csrf_token" to csrf))
        // The number arrives base64-encoded, reversed and XOR-ed with 7.
        val phone = runCatching {
            String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
                .reversed()
                .map { (it.code xor 7).toChar() }
                .joinToString("")
        }.getOrNull()
        // Accepts 10 to 15 digits with an optional leading plus. A failed decode and a malformed
        // number produce the same error.
        if (phone == null || !Regex("\\+?[0-9]{10,15}").matches(phone)) {
            throw MarketException("Сервер не вернул номер телефона")
        }
        return phone
    }

    override suspend fun sellForm() = SiteParser.sell(gateway.get("/sell"))

    override suspend fun publish(draft: PublishDraft) {
        // Lengths are measured in UTF-8 bytes, so 250 Cyrillic letters reach the 500-byte limit.
        require(draft.title.isNotBlank() && draft.title.toByteArray().size <= 500) { "Проверьте название (до 500 байт)" }
        require(draft.description.toByteArray().size <= 50_000) { "Описание слишком длинное" }
        // The parsed value is only checked, and the original string is sent. "12.50" passes, while
        // "-1" and "NaN" fail.
        draft.price.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 } ?: throw IllegalArgumentException("Укажите корректную цену")
        // The 3,700,000-byte limit applies to the sum of all photo sizes.
        require(draft.photos.size in 1..10 && draft.photos.sumOf { it.size } <= 3_700_000) { "Добавьте от 1 до 10 фото общим размером до 3,7 МБ" }
        // The form is fetched fresh to get the csrf token and the account's region, which the
        // draft must match.
        val form = sellForm()
        require(draft.region == form.region && draft.city > 0L) { "Выберите город в подтверждённом регионе аккаунта" }
        val html = gateway.upload(mapOf(
            "csrf_token" to form.csrf, "title" to draft.title, "description" to draft.description, "price" to draft.price,
            "category" to draft.category, "leaf_subcategory_id" to draft.leaf,
            "region_id" to draft.region, "city_id" to draft.city.toString(), "seller_phone_mode" to draft.phoneMode
        ), draft.photos)
        // Success is recognised only by the moderation text in the returned HTML.
        if (!html.contains("Объявление отправлено на модерацию")) throw MarketException(SiteParser.error(html))
    }

    override suspend fun delete(item: Listing) {
        // A listing without an id returns without any request.
        val id = item.id ?: return
        val owner = profile(); if (owner.listings.none { it.id == id }) throw MarketException("Это не ваше объявление")
        gateway.post("/delete_item/$id", mapOf("csrf_token" to owner.csrf))
        // The profile is read again after posting. A listing that is missing, or whose status is
        // not "В корзине", counts as unconfirmed.
        val confirmed = profile().listings.find { it.id == id }
        if (confirmed?.status != "В корзине") throw MarketException("Удаление не подтверждено сервером")
    }

    override suspend fun bump(item: Listing) {
        val owner = profile()
        // Ownership and published status are matched by path against the fresh profile.
        require(owner.listings.any { it.path == item.path && it.status == "Опубликовано" }) { "Поднимать можно только свои опубликованные объявления" }
        val id = item.id ?: return
        val reply = gateway.post("/api/spend_bump", mapOf("csrf_token" to owner.csrf, "item_id" to id.toString()))
        // The reply is parsed as a profile to read the new balance. If parsing fails, the reply is
        // turned into an error message.
        val updated = runCatching { SiteParser.profile(reply) }.getOrElse { throw MarketException(SiteParser.error(reply)) }
        prefs.balance(updated.balance)
    }

    override suspend fun logout() {
        try {
            if (session.loggedIn()) {
                // The csrf token comes from a fresh profile call, which can itself throw.
                gateway.post("/logout", mapOf("csrf_token" to profile().csrf))
            }
        } catch (error: Exception) {
            // Other errors are swallowed so that the local wipe below still runs. Cancellation is
            // rethrown, but finally still runs.
            if (error is CancellationException) throw error
        } finally {
            session.clear()
            // NonCancellable makes sure account prefs, cached favorites and cached feed pages are
            // wiped even if the caller is cancelled during logout.
            withContext(NonCancellable) { prefs.clearAccount(); dao.clearFavorites(); dao.clearFeed() }
        }
    }
}
