package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by kotlinx.serialization; field names are the wire keys, so renaming breaks the
 * format.
 */
@Serializable
data class CallAttempt(
    //id который использовать при ответе
    val id: String,
    //Номер с которого позвонят
    val number: String,
    //Когда протухнет
    val expiresAt: Long,
)
