/*
 * Bundles a listing with its description, image and link strings, nullable contact and csrf
 * tokens, and a seller name defaulting to empty.
 */
package ru.zalvafen.app.domain

data class ListingDetail(
    val listing: Listing,
    val description: String,
    val images: List<String>,
    val contactToken: String?,
    val csrf: String?,
    val contactMessage: String,
    val links: List<String>,
    val sellerName: String = ""
)
