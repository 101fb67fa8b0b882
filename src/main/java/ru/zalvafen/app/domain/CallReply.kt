package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

/**
 * Snake_case names are the serialized keys; confirmed falls back to false when absent.
 */
@Serializable
data class CallReply(
    //id того же звонка, на который отвечаем
    val attempt_id: String,
    //Входящий номер
    val call_number: String,
    //Сколько секунд осталось
    val remaining_seconds: Int,
    //true если подтверждено
    val confirmed: Boolean = false
)
