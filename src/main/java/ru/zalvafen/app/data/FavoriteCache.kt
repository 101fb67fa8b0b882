package ru.zalvafen.app.data

/**
 * As a data class, equality compares both path and json.
 */
data class FavoriteCache(val path: String, val json: String)
