/*
 * Logs in by phone call in two steps. start fetches the login form, solves its proof-of-work
 * challenge and requests a call, returning an attempt with a deadline. confirm checks that
 * deadline, asks for status and fetches the profile once confirmed.
 */
package ru.zalvafen.app.data

import ru.zalvafen.app.domain.CallAttempt
import ru.zalvafen.app.domain.CallReply
import ru.zalvafen.app.domain.Coordinates
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.Profile

class FlashCallClient(private val gateway: SiteGateway, private val now: () -> Long = System::currentTimeMillis) {
    suspend fun start(phone: String, name: String, gps: Coordinates?): CallAttempt {
        val html = gateway.get("/login")
        val challenge = SiteParser.challenge(html)
        val pow = gateway.solvePow(challenge.challenge)
        val fields = mutableMapOf(
            "phone" to phone,
            "username" to name,
            "form_token" to challenge.formToken,
            "website" to "",
            "pow_solution" to pow
        )
        gps?.let { fields += it.fields() }
        val raw = gateway.post("/api/request_call", fields)
        val reply = gateway.json.runCatching { decodeFromString(CallReply.serializer(), raw) }
            .getOrElse { throw MarketException(SiteParser.error(raw)) }
        // Deadline example: with now at 1000 and remaining_seconds 90, expiresAt is 91000.
        return CallAttempt(reply.attempt_id, reply.call_number, now() + reply.remaining_seconds * 1000L)
    }

    suspend fun confirm(attempt: CallAttempt): Profile? {
        if (now() >= attempt.expiresAt) throw MarketException("Время ожидания закончилось. Получите номер заново.")
        val status = gateway.post("/api/check_status", mapOf("attempt_id" to attempt.id))
        // An unconfirmed attempt gives null rather than an error, so the same attempt can be
        // checked again before it expires.
        if (status.trim() != "CONFIRMED") return null
        val html = gateway.post("/verify_call", mapOf("attempt_id" to attempt.id))
        return SiteParser.profile(html)
    }
}
