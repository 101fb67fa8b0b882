/*
 * Defines the market data operations as one interface: two observe methods return Flows of listing
 * lists, and the rest are suspend functions for paging, detail, regions and cities, calls,
 * contact, profile, listing actions, publishing and logout.
 */
package ru.zalvafen.app.domain

import kotlinx.coroutines.flow.Flow

interface MarketRepository {
    fun observeFeed(key: String): Flow<List<Listing>>
    fun observeFavorites(): Flow<List<Listing>>

    /**
     * path defaults to null and append to false; refresh takes the same key string that
     * observeFeed accepts.
     */
    suspend fun refresh(filter: SearchFilter, key: String, path: String? = null, append: Boolean = false): ListingPage
    suspend fun feed(filter: SearchFilter, path: String? = null, favorite: Boolean = false): ListingPage
    suspend fun detail(path: String): ListingDetail
    suspend fun regions(): List<Region>
    suspend fun cities(region: String, query: String, page: Int = 1): CityPage
    suspend fun sellForm(): SellForm
    @Throws(MarketException::class)
    suspend fun requestCall(phone: String, name: String, gps: Coordinates?): CallAttempt
    @Throws(MarketException::class)
    suspend fun finishCall(attempt: CallAttempt): Boolean
    suspend fun contact(detail: ListingDetail): String
    suspend fun profile(): Profile
    suspend fun bump(item: Listing)
    suspend fun delete(item: Listing)
    suspend fun favorite(item: Listing): Boolean
    @Throws(MarketException::class)
    suspend fun publish(draft: PublishDraft)
    suspend fun logout()
}
