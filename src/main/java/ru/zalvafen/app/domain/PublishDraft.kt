/*
 * Input for publish: text fields are strings, city is a Long, and photos are raw byte arrays.
 */
package ru.zalvafen.app.domain

data class PublishDraft(
    val title: String,
    val description: String,
    val price: String,
    val category: String,
    val leaf: String,
    val region: String,
    val city: Long,
    val phoneMode: String,
    val photos: List<ByteArray>
)
