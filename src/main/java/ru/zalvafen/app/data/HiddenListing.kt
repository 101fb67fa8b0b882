package ru.zalvafen.app.data

/**
 * A listing the user hid after calling its seller; path is the key.
 */
data class HiddenListing(val path: String)
