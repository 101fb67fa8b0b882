package ru.zalvafen.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import ru.zalvafen.app.domain.HttpFailure
import ru.zalvafen.app.domain.MarketException

/**
 * Toggles favourites with reconciliation.
 *
 * The server toggle is never replayed automatically. A failure that leaves the
 * server outcome unknown marks the offer `uncertain` and is surfaced to the user;
 * the next toggle of that offer first reads the favourites feed from the server
 * and returns that state instead of toggling again.
 */
class FavoriteService(
    private val gateway: SiteGateway,
) {
    private val lock = Mutex()
    private val uncertain = mutableSetOf<Int>()

    /**
     * Records that an operation of unknown outcome concerned [id], so the next
     * [toggle] reconciles instead of blindly toggling.
     */
    suspend fun requireRecheck(id: Int): Boolean = lock.withLock { uncertain.add(id) }

    /** Returns the offer's favourite state on the server after the toggle. */
    suspend fun toggle(id: Int): Boolean = lock.withLock {
        // Checked outside the try, so a bad id never marks anything uncertain.
        require(id > 0)
        if (id in uncertain) {
            val state = try {
                current(id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                throw MarketException("Не удалось проверить избранное. Проверьте соединение и обновите список.")
            }
            // The mark is cleared only after a successful read; a failed check keeps it, so the
            // next toggle reads again.
            uncertain.remove(id)
            return state
        }
        try {
            val response = gateway.toggleFavorite(id)
            val state = if (response.isBlank()) {
                current(id)
            } else {
                val value = gateway.json.parseToJsonElement(response).jsonObject["favorite"] as? JsonPrimitive
                // Only a JSON boolean counts; a missing field or a quoted "true" fails here and
                // the catch below marks the offer uncertain.
                require(value != null && !value.isString && value.booleanOrNull != null)
                value.boolean
            }
            uncertain.remove(id)
            state
        } catch (error: CancellationException) {
            // Cancellation may arrive after the request reached the server, so the outcome is
            // treated as unknown before rethrowing.
            uncertain.add(id)
            throw error
        } catch (error: Exception) {
            // These statuses are definitive answers, so the outcome is known and
            // the original error is passed on. Any other failure leaves the
            // outcome unknown.
            val definitive = error is HttpFailure && error.status in setOf(400, 401, 403, 404)
            if (definitive) throw error
            uncertain.add(id)
            throw MarketException("Не удалось подтвердить изменение избранного. Обновите избранное или нажмите ещё раз для проверки состояния.")
        }
    }

    private suspend fun current(id: Int): Boolean {
        var path = "/?fav=1"
        // At most 100 pages are read; running out throws rather than reporting the offer as not
        // favourite.
        repeat(100) {
            val feed = SiteParser.feed(gateway.get(path))
            if (feed.items.any { it.id == id }) return true
            path = feed.nextPath ?: return false
        }
        throw MarketException("Не удалось проверить весь список избранного. Обновите его позже.")
    }
}
