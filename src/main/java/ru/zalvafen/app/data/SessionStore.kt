/*
 * Holds OkHttp cookies in memory and mirrors them into encrypted shared preferences so they
 * survive restarts. The constructor rebuilds the list from two parallel JSON arrays, cookie
 * strings and their domains. Each response replaces matching cookies and rewrites both arrays;
 * each request first drops expired cookies. The public methods are synchronized on the instance.
 */
package ru.zalvafen.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionStore(context: Context) : CookieJar {
    private val prefs = EncryptedSharedPreferences.create(
        context, "zalvafen_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    private val cookies = mutableListOf<Cookie>()

    init {
        val saved = runCatching {
            // A missing key yields "[]", and malformed JSON yields an empty list, so a damaged
            // store starts logged out instead of throwing.
            Json.decodeFromString<List<String>>(prefs.getString("cookies", "[]")!!)
        }.getOrDefault(emptyList())
        val hosts = runCatching {
            Json.decodeFromString<List<String>>(prefs.getString("hosts", "[]")!!)
        }.getOrDefault(emptyList())
        // Domains are written in the same order as cookies, so index i gives cookie i its domain.
        saved.forEachIndexed { index, raw ->
            val host = hosts.getOrNull(index) ?: prefs.getString("host", "site.example")!!
            // Each cookie is reparsed against https and its own domain (the last saved host for
            // cookies saved without one); unparsable ones are dropped.
            Cookie.parse(HttpUrl.Builder().scheme("https").host(host).build(), raw)?.let(cookies::add)
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Cookies are keyed by name, domain and path; an incoming expired cookie still removes the
        // old one but is filtered out below, which lets a server delete a cookie.
        this.cookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
        this.cookies += cookies.filter { it.expiresAt > System.currentTimeMillis() }
        // Rewrites the whole list; cookies pruned in loadForRequest stay on disk until the next
        // save.
        persist(url.host)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        cookies.removeAll { it.expiresAt <= System.currentTimeMillis() }
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun loggedIn(): Boolean =
        cookies.any { it.name == "session_token" && it.expiresAt > System.currentTimeMillis() }

    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit().clear().commit()
    }

    /** Синхронное сохранение кук, их доменов и хоста (commit). */
    private fun persist(host: String) {
        prefs.edit()
            .putString("cookies", Json.encodeToString(cookies.map { it.toString() }))
            .putString("hosts", Json.encodeToString(cookies.map { it.domain }))
            .putString("host", host)
            .commit()
    }
}
