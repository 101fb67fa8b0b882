/*
 * One batch of listings; nextPath and sellerSummary are nullable and default to null.
 */
package ru.zalvafen.app.domain

data class ListingPage(
    val items: List<Listing>,
    val nextPath: String? = null,
    val sellerSummary: String? = null
)
