/*
 * Open, message-only exception that MarketRepository declares with @Throws on three methods.
 */
package ru.zalvafen.app.domain

open class MarketException(message: String) : Exception(message)
