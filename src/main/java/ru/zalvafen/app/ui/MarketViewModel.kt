/*
 * Backs the marketplace screens with one observable UiState, one-shot UI events and a cached
 * listing feed. Most network work goes through action(), which lets one job hold the busy flag at
 * a time, waits for startup to finish and turns failures into an error plus a message event. The
 * feed shown is chosen by cacheKey, and feedGeneration lets late results from an old feed be
 * dropped. Draft texts, the open group and the open listing are kept in SavedStateHandle so they
 * can be restored after the process is recreated. Login by phone call is driven by the call stored
 * in prefs and by repeated checkCall() polls.
 */
package ru.zalvafen.app.ui

import android.app.Application
import android.net.Uri
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.zalvafen.app.ZalvafenApp
import ru.zalvafen.app.data.HiddenListing
import ru.zalvafen.app.data.SiteParser
import ru.zalvafen.app.data.StoredData
import ru.zalvafen.app.domain.Coordinates
import ru.zalvafen.app.domain.HttpFailure
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.PublishDraft
import ru.zalvafen.app.domain.RegionStatus
import ru.zalvafen.app.domain.SearchFilter
import ru.zalvafen.app.platform.Photos
import ru.zalvafen.app.widget.ZalvafenWidget

/**
 * Opt-in is needed for flatMapLatest, which backs the feed.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MarketViewModel(app: Application, private val saved: SavedStateHandle) : AndroidViewModel(app) {
    /**
     * Casting the application means this ViewModel works only under ZalvafenApp; any other
     * Application type throws ClassCastException here.
     */
    val graph = (app as ZalvafenApp).graph
    private val repo = graph.repository
    /**
     * The initial loggedIn value is re-read from the session at the end of every action().
     */
    private val _state = MutableStateFlow(UiState(loggedIn = graph.session.loggedIn()))
    val state = _state.asStateFlow()
    /**
     * A buffered channel keeps events sent while no one is collecting. receiveAsFlow hands each
     * event to a single collector, so events are not replayed to a second screen.
     */
    private val channel = Channel<UiEvent>(Channel.BUFFERED)
    val events = channel.receiveAsFlow()
    /**
     * Holds "home" only until init replaces it with the key of the saved filter.
     */
    private val cacheKey = MutableStateFlow("home")
    /**
     * Init completes this after prepare() and loading the filter. If init fails, it completes
     * exceptionally, so every later await() rethrows that failure.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * flatMapLatest drops the old repository flow whenever cacheKey changes. Hidden paths are then
     * removed: if the hidden table holds "/a", the item with path "/a" disappears. Upstreams stay
     * active for 5 s after the last subscriber leaves.
     */
    val feed = combine(cacheKey.flatMapLatest { repo.observeFeed(it) }, graph.db.dao().hidden()) { items, hidden ->
        items.filterNot { item -> hidden.any { it == item.path } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val favorites = repo.observeFavorites().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * The latest cities() request; the next call cancels it.
     */
    private var cityJob: Job? = null
    /**
     * Stops overlapping checkCall() runs from polling the same call twice.
     */
    private var checking = false
    private var detailLoadingPath: String? = null
    /**
     * Incremented on each feed switch; refresh() compares it with the value it captured to drop
     * stale pages.
     */
    private var feedGeneration = 0L

    /**
     * Draft and login fields read and write SavedStateHandle directly, defaulting to "" when
     * nothing is stored.
     */
    var title: String
        get() = saved["draftTitle"] ?: ""
        set(value) { saved["draftTitle"] = value }

    var description: String
        get() = saved["draftDescription"] ?: ""
        set(value) { saved["draftDescription"] = value }

    var price: String
        get() = saved["draftPrice"] ?: ""
        set(value) { saved["draftPrice"] = value }

    var loginPhone: String
        get() = saved["loginPhone"] ?: ""
        set(value) { saved["loginPhone"] = value }

    var loginName: String
        get() = saved["loginName"] ?: ""
        set(value) { saved["loginName"] = value }

    /**
     * Equal filters serialize to the same JSON and so share one feed cache key.
     */
    private fun key(filter: SearchFilter) = "feed:${Json.encodeToString(filter)}"

    /**
     * While busy, a call without waitForIdle is dropped. With waitForIdle it waits until busy
     * clears and then tries again, waiting again if another action took the flag first.
     */
    private fun action(waitForIdle: Boolean = false, block: suspend () -> Unit) {
        if (waitForIdle && _state.value.busy) {
            viewModelScope.launch {
                state.first { !it.busy }
                action(true, block)
            }
            return
        }
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                // A failed init surfaces here and is reported like any other failure.
                ready.await()
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // IOExceptions get the offline message; other exceptions use their own message or
                // a generic one.
                val message = if (error is IOException) {
                    "Нет соединения. Сохранённые объявления доступны офлайн."
                } else {
                    error.message ?: "Не удалось выполнить действие"
                }
                _state.update { it.copy(error = message) }
                channel.send(UiEvent.Message(message))
            } finally {
                // Runs even after failure, and re-reads the session so loggedIn follows actions
                // such as logout.
                _state.update { it.copy(busy = false, loggedIn = graph.session.loggedIn()) }
            }
        }
    }

    fun message(text: String) {
        viewModelScope.launch { channel.send(UiEvent.Message(text)) }
    }

    /**
     * Startup and the pref collectors run concurrently; only action() and refresh() wait on ready.
     */
    init {
        viewModelScope.launch {
            try {
                repo.prepare()
                val filter = graph.prefs.filter.first()
                _state.update { it.copy(filter = filter) }
                cacheKey.value = key(filter)
                ready.complete(Unit)
            } catch (error: Exception) {
                ready.completeExceptionally(error)
            }
        }
        viewModelScope.launch { graph.prefs.call.collect { call ->
            _state.update { it.copy(call = call) }
        } }
        // Turning the lock off forces unlocked to true, while turning it on keeps the current
        // unlocked value.
        viewModelScope.launch { graph.prefs.lock.collect { lock ->
            _state.update { it.copy(lock = lock, unlocked = if (lock) it.unlocked else true) }
        } }
        viewModelScope.launch {
            graph.prefs.widgetBalance.collect { show ->
                _state.update { it.copy(widgetBalance = show) }
            }
        }
    }

    /**
     * The generation is captured at call time, before any wait for idle. A first-page refresh
     * waits its turn, but a "more" request made while busy is dropped.
     */
    fun refresh(more: Boolean = false) {
        val generation = feedGeneration
        action(!more) {
            ready.await()
            // The feed was switched while this request waited; its result is stale.
            if (generation != feedGeneration) return@action
            val current = _state.value
            // "More" continues from nextPath; a first page loads the open group, or the home feed
            // when groupPath is null.
            val path = if (more) current.nextPath else current.groupPath
            val filter = current.filter
            // When nextPath is null, a "more" request has no next page and does nothing.
            if (!more || current.nextPath != null) {
                val key = cacheKey.value
                val page = try {
                    repo.refresh(filter, key, path, more)
                } catch (error: HttpFailure) {
                    // 409: the server no longer knows the paging state, start from the first page.
                    if (error.status != 409 || generation != feedGeneration) throw error
                    channel.send(UiEvent.Message("Страницы поиска устарели. Загружаем свежие объявления."))
                    // The retry omits more, so it reloads the first page of the group or feed
                    // being shown.
                    repo.refresh(filter, key, current.groupPath)
                }
                // Paging state is applied only if neither the generation nor the cache key changed
                // during the request.
                if (generation == feedGeneration && key == cacheKey.value)
                    _state.update { it.copy(nextPath = page.nextPath, sellerSummary = page.sellerSummary) }
            }
        }
    }

    /**
     * The generation is bumped only when leaving a group, so a home refresh already queued stays
     * valid.
     */
    fun home() {
        if (_state.value.groupPath != null) feedGeneration++
        saved.remove<String>("groupPath")
        _state.update { it.copy(nextPath = null, groupPath = null) }
        cacheKey.value = key(_state.value.filter)
        refresh()
    }

    fun applyFilter(filter: SearchFilter) {
        feedGeneration++
        saved.remove<String>("groupPath")
        _state.update { it.copy(filter = filter, nextPath = null, groupPath = null) }
        cacheKey.value = key(filter)
        // The filter is persisted asynchronously; the state and cache key change at once.
        viewModelScope.launch { graph.prefs.filter(filter) }
        refresh()
    }

    fun group(path: String) {
        feedGeneration++
        saved["groupPath"] = path
        _state.update { it.copy(nextPath = null, groupPath = path) }
        // Group feeds are cached under their own key, separate from filter keys.
        cacheKey.value = "group:$path"
        refresh()
    }

    fun restoreGroup() {
        viewModelScope.launch {
            // Waiting for init keeps its cacheKey assignment from overwriting the group key set by
            // group(). join() does not rethrow a failed init: the group's refresh reports it.
            ready.join()
            if (_state.value.groupPath == null) saved.get<String>("groupPath")?.let(::group)
        }
    }

    fun detail(path: String, context: Listing? = null) {
        // Repeated taps on the listing already loading are ignored until it finishes. A failed init
        // ends no load (action stops before the block), so taps then go on and report it.
        if (detailLoadingPath == path && !ready.isCancelled) return
        // restoreDetail() reopens this path after recreation.
        saved["detailPath"] = path
        // Without a context, an older stored context is kept, but the path check below ignores it
        // when it belongs to another listing.
        context?.let { saved["detailContext"] = Json.encodeToString(it) }
        detailLoadingPath = path
        // Clearing phone stops dialSeller() from reusing the previous listing's number.
        _state.update { it.copy(detail = null, phone = null) }
        action(waitForIdle = true) {
            try {
                val loaded = repo.detail(path)
                // A favorite stored by favorite() for this path overrides the server's flag, so a
                // toggle survives reloading the detail.
                val stored = saved.get<String>("detailContext")?.let { raw ->
                    runCatching { StoredData.json.decodeFromString<Listing>(raw) }.getOrNull()
                }?.takeIf { it.path == path }
                _state.update {
                    it.copy(detail = loaded.copy(listing = loaded.listing.copy(
                        favorite = stored?.favorite ?: loaded.listing.favorite,
                    )))
                }
            } finally {
                // Cleared even on failure, so the same listing can be tapped again.
                detailLoadingPath = null
            }
        }
    }

    fun restoreDetail() {
        if (_state.value.detail == null) saved.get<String>("detailPath")?.let(::detail)
    }

    /**
     * Writing the updated context keeps the new favorite state when detail() reloads the same
     * listing.
     */
    fun favorite(item: Listing) = action {
        val selected = repo.favorite(item)
        val updated = item.copy(favorite = selected)
        saved["detailContext"] = Json.encodeToString(updated)
        _state.update { current ->
            current.copy(detail = current.detail?.let { detail ->
                if (detail.listing.path == item.path) detail.copy(
                    listing = detail.listing.copy(favorite = selected),
                ) else detail
            })
        }
        channel.send(UiEvent.Message(if (selected) "В избранном" else "Не в избранном"))
    }

    fun loginRegion() {
        // The notice is fetched only once; later calls return while one is set. This runs outside
        // action(), so it ignores busy.
        if (_state.value.regionNotice != null) return
        viewModelScope.launch {
            val notice = try {
                val status = graph.gateway.json.decodeFromString<RegionStatus>(
                    graph.gateway.get("/api/region")
                )
                // The region id is turned into a display name through the region list. An unknown
                // id gives null and the fallback text.
                val region = status.region
                    ?.let { id -> repo.regions().firstOrNull { it.id == id }?.name }
                if (status.allowed_by_ip && region != null) {
                    "Регион по IP: $region. Если он неверен, уточните по GPS."
                } else {
                    "Регион по IP не определён. Уточните его по GPS перед входом."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "Не удалось определить регион по IP. Можно уточнить его по GPS."
            }
            _state.update { it.copy(regionNotice = notice) }
        }
    }

    fun checkConnection() = action {
        repo.checkConnection()
        channel.send(UiEvent.Message("Сервер доступен"))
    }

    fun syncFavorites() = action(waitForIdle = true) { repo.syncFavorites() }

    fun profile() = action(waitForIdle = true) {
        val loaded = repo.profile()
        _state.update { it.copy(profile = loaded) }
        ZalvafenWidget().updateAll(getApplication())
    }

    fun regions() = action(waitForIdle = true) { _state.update { it.copy(regions = repo.regions()) } }

    /**
     * Cancelling the previous job and then delaying 250 ms means only the last of several quick
     * calls reaches the server. Example: "more" with cityPage 2 asks for page 3.
     */
    fun cities(region: String, query: String, more: Boolean = false) {
        cityJob?.cancel()
        // "More" asks for the page after the last one loaded; a new region or query starts at 1.
        val number = if (more) _state.value.cityPage + 1 else 1
        cityJob = viewModelScope.launch {
            // Recording region and query before the delay lets an older job detect that it is
            // stale.
            _state.update { it.copy(cityError = null, cityRegion = region, cityQuery = query) }
            delay(250)
            try {
                val page = repo.cities(region, query, number)
                // A page for a region or query that is no longer current is discarded.
                if (_state.value.cityRegion == region && _state.value.cityQuery == query) _state.update {
                    it.copy(
                        cities = if (more) it.cities + page.items else page.items,
                        cityPage = number, cityHasMore = page.has_more, cityError = null,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure clears the list and stops further paging until the next successful
                // page.
                _state.update {
                    it.copy(cities = emptyList(), cityHasMore = false, cityError = error.message)
                }
            }
        }
    }

    fun requestCall(phone: String, name: String, gps: Coordinates?) = action {
        // The call is stored in prefs; the collector in init copies it into state.
        graph.prefs.call(repo.requestCall(phone, name, gps))
    }

    fun dialAuth() {
        _state.value.call?.let { viewModelScope.launch { channel.send(UiEvent.Dial(it.number)) } }
    }

    /**
     * Skips while another check runs or an action is busy. A failure before call.expiresAt is
     * shown as a state error and the call is kept. After expiry the call is cleared and the user
     * gets a message.
     */
    suspend fun checkCall() {
        if (checking || _state.value.busy) return
        val call = _state.value.call ?: return
        checking = true
        try {
            if (repo.finishCall(call)) {
                _state.update { it.copy(loggedIn = true, call = null) }
                channel.send(UiEvent.LoggedIn)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (System.currentTimeMillis() < call.expiresAt) {
                _state.update { it.copy(error = error.message) }
            } else {
                graph.prefs.call(null)
                message(error.message ?: "Время ожидания закончилось")
            }
        } finally {
            checking = false
        }
    }

    fun checkNow() {
        viewModelScope.launch { checkCall() }
    }

    fun cancelCall() {
        viewModelScope.launch { graph.prefs.call(null) }
    }

    fun dialSeller() = action {
        val item = _state.value.detail ?: return@action
        // The seller's number is fetched once per opened listing and then reused from state.
        val number = _state.value.phone ?: repo.contact(item).also {
            _state.update { current -> current.copy(phone = it) }
        }
        // The dialed listing is recorded so resumed() can show the after-call prompt.
        graph.prefs.dial(item.listing)
        channel.send(UiEvent.Dial(number))
    }

    fun resumed() {
        viewModelScope.launch {
            // dialContext is read once and then cleared, so the prompt appears a single time.
            graph.prefs.dialContext.first()?.let {
                _state.update { state -> state.copy(afterDial = it) }
                graph.prefs.dial(null)
            }
        }
    }

    fun dismissDial() = _state.update { it.copy(afterDial = null) }

    fun hide(item: Listing) {
        viewModelScope.launch {
            // The feed's combine with the hidden table removes this listing from the feed.
            graph.db.dao().hide(HiddenListing(item.path))
            dismissDial()
        }
    }

    fun restoreHidden() {
        viewModelScope.launch {
            graph.db.dao().clearHidden()
            message("Скрытые объявления снова видны")
        }
    }

    fun link(url: String) {
        // Any URL that is neither an allowed messenger link nor one of the two fixed pages is
        // silently ignored.
        if (SiteParser.allowedMessenger(url) ||
            url in setOf("https://market.example/rules", "https://market.example/privacy")) {
            viewModelScope.launch { channel.send(UiEvent.Link(url)) }
        }
    }

    fun share(item: Listing) {
        viewModelScope.launch { channel.send(UiEvent.Share(item)) }
    }

    fun loadSell() = action(waitForIdle = true) {
        _state.update { it.copy(sell = repo.sellForm()) }
    }

    fun photos(uris: List<Uri>) = action {
        val current = _state.value
        // The total is capped at 10 photos. Example: with 7 already attached and 5 chosen, only
        // the first 3 are converted.
        val added = uris.take(10 - current.photos.size).map { uri ->
            Photos.webp(getApplication(), uri).also {
                // Temporary files from the app's own provider are no longer needed once converted.
                if (uri.authority == "${getApplication<Application>().packageName}.files") {
                    runCatching { getApplication<Application>().contentResolver.delete(uri, null, null) }
                }
            }
        }
        // If the combined size of existing and new photos exceeds 3,700,000, none of the new
        // photos are added, and action() reports the exception.
        val total = (current.photos + added).sumOf { it.size }
        if (total > 3_700_000) throw MarketException("Фотографии больше 3,7 МБ. Удалите часть фото.")
        _state.update { it.copy(photos = it.photos + added) }
    }

    /**
     * An index outside the list leaves the photos unchanged.
     */
    fun removePhoto(index: Int) = _state.update { it.copy(photos = it.photos.filterIndexed { i, _ -> i != index }) }

    fun publish(
        category: String,
        leaf: String,
        city: Long,
        phoneMode: String,
        contacts: List<String> = emptyList(),
    ) = action {
        val sell = _state.value.sell ?: throw MarketException("Загрузите форму публикации")
        // A failed require throws IllegalArgumentException, whose message action() shows.
        require(contacts.all { SiteParser.allowedMessenger(it) }) {
            "Проверьте ссылки Telegram и WhatsApp"
        }
        repo.publish(PublishDraft(
            title = title, description = listOf(description)
                .plus(contacts).filter(String::isNotBlank).joinToString("\n\n"),
            price = price.replace(',', '.'), category = category, leaf = leaf,
            region = sell.region, city = city, phoneMode = phoneMode, photos = _state.value.photos,
        ))
        // The draft is cleared only after a successful publish; on failure the user keeps their
        // input.
        title = ""
        description = ""
        price = ""
        _state.update { it.copy(photos = emptyList()) }
        channel.send(UiEvent.Published)
    }

    fun delete(item: Listing) = action {
        repo.delete(item)
        // The profile is reloaded so the deleted listing leaves the shown list.
        val profile = repo.profile()
        _state.update { it.copy(profile = profile) }
    }

    fun bump(item: Listing) = action {
        // With the lock on, bumping requires unlock() first; otherwise the failed require ends the
        // action with an error.
        require(!_state.value.lock || _state.value.unlocked)
        repo.bump(item)
        val profile = repo.profile()
        _state.update { it.copy(profile = profile) }
        channel.send(UiEvent.Message("Объявление поднято"))
    }

    fun logout() = action {
        repo.logout()
        // unlocked is reset so the lock applies again at the next login.
        _state.update { it.copy(profile = null, unlocked = false) }
        ZalvafenWidget().updateAll(getApplication())
        channel.send(UiEvent.LoggedOut)
    }

    fun unlock() = _state.update { it.copy(unlocked = true) }

    fun backgrounded() {
        // With the lock on, going to the background drops the loaded profile and requires
        // unlocking again.
        if (_state.value.lock) _state.update { it.copy(profile = null, unlocked = false) }
    }

    fun setLock(value: Boolean) {
        viewModelScope.launch {
            graph.prefs.lock(value)
            // The widget is refreshed after the pref is written so it reads the new value.
            ZalvafenWidget().updateAll(getApplication())
        }
    }

    fun showBalance(value: Boolean) {
        viewModelScope.launch {
            graph.prefs.widgetBalance(value)
            ZalvafenWidget().updateAll(getApplication())
        }
    }
}
