package ru.zalvafen.app.domain

/** Сервер ответил ошибкой. */
class HttpFailure(val status: Int, val code: String?, message: String) : MarketException(message)
