/*
 * Turns marketplace HTML pages into domain objects: feed pages, listing details, login challenge
 * values, the profile, the sell form and error text. The page parsers parse the HTML with Jsoup
 * through document, read fields by CSS selectors, and throw MarketException with a user-facing
 * message when a required element is missing. listingPath and sellerPath decide which hrefs become
 * listing paths. The object holds no state, so calls may come in any order.
 */
package ru.zalvafen.app.data

import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import ru.zalvafen.app.domain.Leaf
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.ListingDetail
import ru.zalvafen.app.domain.ListingPage
import ru.zalvafen.app.domain.LoginChallenge
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.Profile
import ru.zalvafen.app.domain.SellForm

object SiteParser {
    fun document(html: String): Document = Jsoup.parse(html)

    /**
     * Returns null when the hidden input is absent or blank, so callers can fall back or throw.
     */
    fun csrf(doc: Document): String? =
        doc.selectFirst("input[name=csrf_token]")?.attr("value")?.takeIf(String::isNotBlank)

    /**
     * Accepts only relative references without an authority whose path is /item/<digits>,
     * /seller/<digits> or /seller/<digits>/category/<slug>; "/item/42?x=1" is returned unchanged
     * with its query, while "//host/item/42", absolute URLs and unparseable input give null.
     */
    fun listingPath(raw: String): String? {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.isAbsolute || uri.rawAuthority != null) return null
        if (!Regex("^/(item/\\d+|seller/\\d+(/category/[a-zA-Z0-9_-]+)?)$").matches(uri.path.orEmpty())) return null
        return raw
    }

    private fun image(el: Element?) = ListingImages.elementImage(el)

    /**
     * Narrows listingPath to seller pages, so item paths give null.
     */
    fun sellerPath(raw: String): String? =
        listingPath(raw)?.takeIf { runCatching { URI(it).path.startsWith("/seller/") }.getOrDefault(false) }

    /**
     * An outage phrase in the page text throws a retry message, and a page with neither the grid
     * nor a known search or empty container is treated as a changed layout.
     */
    fun feed(html: String): ListingPage {
        val doc = document(html)
        if (doc.text().contains("Лента временно недоступна") || doc.text().contains("Поиск временно недоступен"))
            throw MarketException("Поиск временно недоступен. Повторите позже.")
        if (doc.selectFirst(".product-grid") == null && doc.selectFirst(".search-container, .geo-search, .empty-local") == null)
            throw MarketException("Формат ленты изменился. Обновите приложение.")
        // Cards without an accepted item or seller link are dropped instead of failing the page.
        val items = doc.select(".product-grid > .card").mapNotNull { card ->
            val link = card.selectFirst("a[href^=/item/], a[href^=/seller/]") ?: return@mapNotNull null
            val path = listingPath(link.attr("href")) ?: return@mapNotNull null
            // The first non-blank line becomes the seller name, and the remaining lines form the
            // location when .item-location is missing.
            val details = card.selectFirst(".group-details")?.wholeText()?.lines()?.filter(String::isNotBlank).orEmpty()
            Listing(
                path = path,
                title = card.selectFirst("h3")?.text().orEmpty(),
                price = card.selectFirst(".price")?.text().orEmpty(),
                image = image(card.selectFirst("img")),
                location = card.selectFirst(".item-location")?.text() ?: details.drop(1).joinToString("\n"),
                category = card.selectFirst(".p > p:not(.group-details)")?.ownText().orEmpty(),
                favorite = card.selectFirst(".fav-btn.active") != null,
                group = card.hasClass("grouped-card"),
                sellerPath = card.select("a[href]").firstNotNullOfOrNull { sellerPath(it.attr("href")) },
                highlight = listOf("gold", "red", "blue").firstOrNull { card.hasClass("card-$it") }.orEmpty(),
                sellerName = details.firstOrNull().orEmpty(),
                groupCount = card.attr("data-group-count").toIntOrNull(),
                openLabel = card.selectFirst(".group-open")?.text().orEmpty(),
            )
        }
        // The next link is recognized by either spelling of the forward word, an arrow or
        // rel=next; its href is passed through as written, or null when none matches.
        val next = doc.select(".pagination a").firstOrNull {
            it.text().contains("Вперед", true) || it.text().contains("Вперёд", true) ||
                it.text().contains("→") || it.attr("rel") == "next"
        }?.attr("href")
        return ListingPage(items, next, doc.selectFirst(".seller-heading p")?.text())
    }

    fun detail(html: String, path: String): ListingDetail {
        val doc = document(html)
        // A missing .item-details block means the listing is unavailable.
        val data = doc.selectFirst(".item-details")
            ?: throw MarketException("Объявление недоступно или снято с публикации.")
        val images = ListingImages.gallery(doc)
        // The main image is the first gallery image, empty if there is none; the category comes
        // from the div right after h1.
        val base = Listing(path, data.selectFirst("h1")?.text().orEmpty(), data.selectFirst(".price")?.text().orEmpty(), images.firstOrNull().orEmpty(), data.selectFirst(".item-location")?.text().orEmpty(), data.selectFirst("h1 + div")?.text().orEmpty())
        // Takes the quoted argument of the inline revealPhone(this, ...) call, or null.
        val raw = Regex("revealPhone\\(this,\\s*['\"]([^'\"]+)['\"]").find(data.html())?.groupValues?.get(1)
        // Falls back to a csrf_token value written in inline script.
        val token = csrf(doc) ?: Regex("csrf_token:\\s*'([^']+)'").find(data.html())?.groupValues?.get(1)
        val description = data.selectFirst(".item-description")?.wholeText().orEmpty()
        val textLinks = Regex("https://(?:t\\.me|telegram\\.me|wa\\.me)/[^\\s<>\"']+").findAll(description).map { it.value.trimEnd('.', ',', ')', ']', ';') }
        val messengerLinks = (data.select(".item-description a[href]").map { it.attr("href") } + textLinks)
            .filter(::allowedMessenger).distinct().toList()
        return ListingDetail(base, description, images, raw, token,
            data.selectFirst(".item-contact button, .item-contact a")?.text() ?: "Войдите, чтобы получить контакт", messengerLinks,
            data.selectFirst(".seller-card p:last-child")?.text().orEmpty())
    }

    fun allowedMessenger(raw: String): Boolean {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        return uri.scheme == "https" && uri.userInfo == null && uri.port == -1 && uri.host in setOf("t.me", "wa.me", "telegram.me")
    }

    fun challenge(html: String): LoginChallenge {
        val doc = document(html)
        return LoginChallenge(
            doc.getElementById("ct")?.attr("value")?.takeIf(String::isNotBlank) ?: throw MarketException("Не удалось получить форму входа"),
            doc.getElementById("pow_challenge")?.attr("value")?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
                ?: throw MarketException("Не удалось получить проверку входа"),
        )
    }

    fun profile(html: String): Profile {
        val doc = document(html)
        // A missing name is read as being logged out.
        val name = doc.selectFirst(".profile-name")?.text() ?: throw MarketException("Войдите в аккаунт")
        // Spaces are removed before taking the first signed integer, so "1 250" gives 1250.
        val balance = Regex("-?\\d+").find(doc.selectFirst(".profile-balance strong")?.text().orEmpty().replace(" ", ""))
            ?.value?.toLongOrNull() ?: throw MarketException("Не удалось прочитать баланс")
        val items = doc.select(".container .card").mapNotNull { card ->
            val a = card.selectFirst(".title a[href]") ?: return@mapNotNull null
            val path = listingPath(a.attr("href")) ?: return@mapNotNull null
            Listing(path, a.text(), card.selectFirst(".price")?.text().orEmpty(), image(card.selectFirst("img")),
                status = when {
                    // Checks run in order, so a card with both pending_deletion and pending shows
                    // the trash status.
                    card.hasClass("pending_deletion") -> "В корзине"
                    card.hasClass("pending") -> "На модерации"
                    card.hasClass("published") -> "Опубликовано"
                    else -> ""
                })
        }
        return Profile(name, balance, csrf(doc) ?: throw MarketException("Не удалось получить защиту сессии"), items)
    }

    fun sell(html: String): SellForm {
        val doc = document(html)
        // Without upload-form the user is treated as not signed in.
        if (doc.getElementById("upload-form") == null) throw MarketException("Для публикации войдите в аккаунт")
        return SellForm(
            csrf(doc) ?: throw MarketException("Не удалось получить форму публикации"),
            doc.selectFirst(".geo-fields")?.attr("data-user-region").orEmpty(),
            doc.select("select[name=category] option").map { it.attr("value") }.filter(String::isNotBlank),
            doc.select("select[name=leaf_subcategory_id] option[value]").filter { it.attr("value").isNotBlank() }.map { Leaf(it.attr("value"), it.text(), it.attr("data-category")) },
        )
    }

    /**
     * Prefers the text of a JavaScript alert call of up to 500 characters, else the first 400
     * characters of visible text with scripts and styles removed, else a default message.
     */
    fun error(html: String): String =
        Regex("alert\\(['\"]([^'\"]{1,500})['\"]\\)").find(html)?.groupValues?.get(1)
            ?: document(html).apply { select("script,style").remove() }.text().take(400).ifBlank { "Сервер отклонил запрос" }
}
