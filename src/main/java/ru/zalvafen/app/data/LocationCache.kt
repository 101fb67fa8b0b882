package ru.zalvafen.app.data

/**
 * Equality and hash cover both the key and the raw json text.
 */
data class LocationCache(val key: String, val json: String)
