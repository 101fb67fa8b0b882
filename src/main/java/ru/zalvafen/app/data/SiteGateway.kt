/*
 * Wraps an OkHttp client that talks to a single base server and returns response bodies as text.
 * Every call goes through request(), which resolves the path with url(), follows up to five
 * redirects by hand, checks each hop against the base origin, and turns non-success statuses into
 * HttpFailure. The get, post, toggleFavorite, upload and checkConnection methods only build paths
 * or bodies for request(), while solvePow computes a proof-of-work nonce locally. The cookie jar
 * passed in carries cookies across all these calls.
 */
package ru.zalvafen.app.data

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import ru.zalvafen.app.domain.HttpFailure
import ru.zalvafen.app.domain.MarketException
import ru.zalvafen.app.domain.Region

class SiteGateway(baseUrl: String, cookieJar: CookieJar) {
    private val base = baseUrl.toHttpUrl()
    /**
     * Automatic redirects are off so that request() can check each hop itself. Connection failures
     * are not retried, and the whole call is capped at 90 seconds unless request() is given its
     * own timeout.
     */
    private val client = OkHttpClient.Builder().cookieJar(cookieJar).connectTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false)
        .readTimeout(45, TimeUnit.SECONDS).callTimeout(90, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    val json = Json { ignoreUnknownKeys = true }
    fun url(path: String): HttpUrl {
        val r = base.resolve(path) ?: throw MarketException("Некорректная ссылка")
        if (r.scheme != base.scheme || r.host != base.host || r.port != base.port || r.username.isNotEmpty() || r.password.isNotEmpty())
            throw MarketException("Недопустимый адрес сервера")
        return r
    }

    suspend fun get(path: String): String = request(path)
    /**
     * Fields are sent URL-form-encoded, and a non-null body makes request() default to POST.
     */
    suspend fun post(path: String, fields: Map<String, String>): String =
        request(path, FormBody.Builder().also { b -> fields.forEach { (k, v) -> b.add(k, v) } }.build())

    // Redirects are followed by hand so that every hop stays on the base server.
    suspend fun request(path: String, body: RequestBody? = null, method: String = if (body == null) "GET" else "POST", timeoutMillis: Long? = null): String = withContext(Dispatchers.IO) {
        // These three values change on each redirect hop, and the original path is kept only for
        // the login check.
        var target = url(path); var nextBody: RequestBody? = body; var nextMethod = method
        repeat(5) {
            ensureActive()
            val request = Request.Builder().url(target)
                .header("User-Agent", "ZalvafenAndroid/0.4.0 Android")
                .header("Accept", "application/json,text/html;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ru-RU,ru;q=0.9")
                .header("Origin", base.toString().trimEnd('/'))
                .header("Referer", base.toString())
                .method(nextMethod, nextBody).build()
            val call = client.newCall(request)
            // Given for this invocation only.
            timeoutMillis?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
            // Bridges OkHttp's asynchronous callback into the coroutine. Cancelling the coroutine
            // cancels the call, and a response that arrives after cancellation is closed instead
            // of leaking.
            val finished = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) { if (!cont.isCancelled) cont.resumeWithException(e) }
                    override fun onResponse(call: Call, response: Response) { if (cont.isCancelled) response.close() else cont.resume(response) { response.close() } }
                })
            }
            // use closes every response, including redirect hops whose bodies are never read.
            finished.use { r ->
                if (r.code in setOf(301,302,303,307,308)) {
                    val location = r.header("Location") ?: throw MarketException("Пустой ответ сервера")
                    target = url((target.resolve(location) ?: throw MarketException("Некорректный переход")).toString())
                    // A redirect to the login page means the session is gone, unless the caller
                    // was already requesting the login page.
                    if (target.encodedPath == "/login" && path != "/login") throw MarketException("Войдите в аккаунт")
                    // A 303, or a 301 or 302 answering a POST, is replayed as a bodiless GET. A
                    // 307 or 308 keeps both the method and the body.
                    if (r.code == 303 || (r.code in setOf(301,302) && nextMethod == "POST")) { nextMethod = "GET"; nextBody = null }
                    return@repeat
                }
                // A missing body becomes an empty string, so error handling below always has text
                // to parse.
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    // Expects {"error":{"code":…,"message":…}}. Any body that does not parse falls
                    // through to the per-status messages, and then to SiteParser.error.
                    val apiError = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonObject }.getOrNull()
                    throw HttpFailure(r.code, apiError?.get("code")?.jsonPrimitive?.contentOrNull,
                        apiError?.get("message")?.jsonPrimitive?.contentOrNull ?: when(r.code) {
                        401 -> "Войдите в аккаунт"
                        404 -> "Объявление или раздел недоступны"
                        409 -> "Страницы ленты устарели. Обновите объявления."
                        503 -> "Сервис временно недоступен. Повторите позже; сохранённые объявления доступны офлайн."
                        else -> SiteParser.error(text)})
                }
                return@withContext text
            }
        }
        // Reached only when all five hops were redirects.
        throw MarketException("Слишком много переходов сервера")
    }

    // Finds a nonce whose SHA-256 together with the challenge starts with two zero bytes.
    suspend fun solvePow(challenge: String): String = withContext(Dispatchers.Default) {
        val digest = MessageDigest.getInstance("SHA-256")
        // The nonce is appended in decimal to the challenge. Each try succeeds with probability
        // 1/65536, so the 5,000,001 tries rarely run out.
        for (nonce in 0..5_000_000) {
            // Checking for cancellation every 1024 hashes keeps this CPU-bound loop cancellable
            // without paying the cost each iteration.
            if (nonce % 1024 == 0) ensureActive()
            // digest() resets the MessageDigest, so one instance is reused for every nonce.
            val value = digest.digest("$challenge$nonce".toByteArray())
            if (value[0].toInt() == 0 && value[1].toInt() == 0) return@withContext nonce.toString()
        }
        throw MarketException("Проверка входа заняла слишком долго. Повторите попытку.")
    }
    /**
     * The JSON is built by string template, and since id is an Int it needs no escaping.
     */
    suspend fun toggleFavorite(id: Int): String = request("/api/toggle_favorite", "{\"item_id\":$id}".toRequestBody("application/json".toMediaType()))

    /**
     * Checks the server through its readiness endpoint; when that endpoint
     * answers 404, the region list is loaded instead and must not be empty.
     *
     * @throws HttpFailure for non-success statuses other than a readiness 404.
     * @throws MarketException when the readiness status is not `ok` or the
     * region list is empty.
     */
    suspend fun checkConnection() {
        val body = try {
            val value = json.parseToJsonElement(request("/health/ready", timeoutMillis = 3_500L)).jsonObject
            if (value["status"]?.jsonPrimitive?.contentOrNull != "ok") throw MarketException("Не удалось проверить состояние сервера")
            // Returning inside try skips the region check, which therefore runs only after a
            // readiness 404. A body that is not JSON throws from parseToJsonElement, which is not
            // caught here.
            return
        } catch (failure: HttpFailure) {
            // Any other HTTP status is rethrown unchanged, and the region request uses the same
            // 3.5-second timeout.
            if (failure.status == 404) request("/api/regions", timeoutMillis = 3_500L) else throw failure
        }
        if (json.decodeFromString(ListSerializer(Region.serializer()), body).isEmpty()) throw MarketException("Не удалось загрузить список регионов")
    }

    suspend fun upload(fields: Map<String,String>, photos: List<ByteArray>): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k,v)->body.addFormDataPart(k,v)}
        // Every photo shares the field name "photos", with numbered file names such as
        // photo-0.webp, photo-1.webp.
        photos.forEachIndexed { i, bytes -> body.addFormDataPart("photos","photo-$i.webp",bytes.toRequestBody("image/webp".toMediaType())) }
        return request("/upload", body.build())
    }
}
