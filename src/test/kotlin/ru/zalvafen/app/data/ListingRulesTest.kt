/*
 * Plain JVM tests that feed literal inputs to SearchFilter.accepts, StoredData.filter,
 * ListingImages and ImagePrefetchPlan, with no Android or network.
 */
package ru.zalvafen.app.data

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

/** The rules the feed rests on: price bounds, stored filters, photo paths and prefetching. */
class ListingRulesTest {
    /**
     * Path and title are fixed, so only the price and the image vary between cases.
     */
    private fun item(price: String, image: String = "") = Listing("/item/1", "x", price, image)

    @Test
    fun priceBoundsAreInclusiveAndNeedAPrice() {
        val filter = SearchFilter(minPrice = 1000.0, maxPrice = 1250.5)
        // "1 250,50" with a no-break space and a decimal comma falls within the bounds. 999 and 1
        // 251 fall outside them, and a price with no number is refused once a bound is set.
        assertEquals(listOf(true, true, false, false, false), listOf("1 000 ₽", "1\u00a0250,50 ₽", "999 ₽", "1 251 ₽", "Договорная").map { filter.accepts(item(it)) })
        assertTrue(SearchFilter().accepts(item("Договорная")))
    }

    @Test
    fun storedFilterAsksForALocationAfterRadiusSearch() {
        assertTrue(StoredData.filter("""{"nearby":{"radius":5}}""").locationSelectionRequired)
        assertFalse(StoredData.filter("""{"nearby":null,"sort":"cheap"}""").locationSelectionRequired)
        // "price" becomes "new", while "cheap" is kept.
        assertEquals(listOf("new", "cheap"), listOf("""{"sort":"price"}""", """{"sort":"cheap"}""").map { StoredData.filter(it).sort })
    }

    @Test
    fun uploadPathsStayUnderUploads() {
        assertEquals("/uploads/a.jpg", ListingImages.uploadPath("uploads/a.jpg"))
        assertEquals("/uploads/my%20photo.jpg", ListingImages.uploadPath("/uploads/my%20photo.jpg"))
        // Refused: raw or percent-encoded dot segments, absolute and scheme-relative URLs, a
        // query, an empty name, a double slash and paths outside /uploads.
        listOf("/uploads/../x.jpg", "/uploads/%2e%2e/x.jpg", "https://listings.example/uploads/a.jpg", "//host/uploads/a.jpg",
            "/uploads/a.jpg?x=1", "/uploads/", "/uploads//a.jpg", "/static/a.jpg").forEach {
            assertEquals(it, null, ListingImages.uploadPath(it))
        }
    }

    @Test
    fun galleryTakesDeclaredPhotosFirstWithoutRepeats() {
        // The escaped dot must be decoded and /etc/passwd dropped. The gallery's b.jpg is a
        // repeat, and c.jpg comes from data-src.
        val doc = Jsoup.parse("""<script>let imagesArray = ['/uploads/a.jpg', "/uploads/b\u002ejpg", "/etc/passwd"];</script>
            <div class="item-gallery"><img src="/uploads/b.jpg"><img src="x" data-src="/uploads/c.jpg"></div>""")
        assertEquals(listOf("/uploads/a.jpg", "/uploads/b.jpg", "/uploads/c.jpg"), ListingImages.gallery(doc))
    }

    @Test
    fun prefetchPlansFromTheLastVisibleCard() {
        val items = (1..20).map { item("1", "/uploads/$it.jpg") } + item("1", "/elsewhere/x.jpg")
        assertTrue(ImagePrefetchPlan.feed(items, -1, 1).isEmpty())
        // With 5 and 2 the plan holds 14 paths and starts at 5.jpg; the image outside /uploads is
        // never planned.
        val plan = ImagePrefetchPlan.feed(items, 5, 2)
        assertEquals(14 to "/uploads/5.jpg", plan.size to plan.first())
        assertEquals(listOf("/uploads/20.jpg"), ImagePrefetchPlan.feed(items, 19, 1))
    }
}
