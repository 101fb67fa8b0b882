package ru.zalvafen.app.data

/**
 * One cached feed payload stored under key, with savedAt recording when it was saved.
 */
data class FeedCache(val key: String, val json: String, val savedAt: Long)
