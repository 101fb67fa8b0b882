// Stand-in for the classifieds site market.example and its photo host (neither can be reached
// here): a small HTTP server on 127.0.0.1 that answers every request the app makes, in the HTML and
// JSON shapes the app reads, with real state in memory (listings, sellers, accounts and sessions,
// favourites, balances, uploads, flash calls), seeded from stubs/seed.json. It also stands in for
// the phone network: POST /_phone/call (from, to) is a call from the user's phone to the number
// that /api/request_call handed out.
package ru.zalvafen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

class MarketSite(port: Int = 0, seed: File = File("stubs/seed.json")) : AutoCloseable {
    class Seller(val id: Int, var name: String, val phone: String, var balance: Long, var region: String, val grouped: Boolean)
    class Item(
        val id: Int, val title: String, val price: Long, val category: String, val leaf: String, val seller: Int,
        val city: Long, val photos: List<String>, val description: String, var status: String, var bumped: Long,
    )
    class Session(val seller: Int, val csrf: String, val favorites: MutableSet<Int> = mutableSetOf())
    class Attempt(val id: String, val phone: String, val name: String, val number: String, val expiresAt: Long, var confirmed: Boolean = false)
    class Upload(val fields: Map<String, String>, val photos: List<ByteArray>)

    private val data = Json.parseToJsonElement(seed.readText()).jsonObject
    val regions = data["regions"]!!.jsonArray.map { it.jsonObject }
    private val cities = data["cities"]!!.jsonArray.map { it.jsonObject }
    private val categories = data["categories"]!!.jsonObject.mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } }
    val sellers = data["sellers"]!!.jsonArray.map { it.jsonObject }.map {
        Seller(it.int("id"), it.str("name"), it.str("phone"), it["balance"]?.jsonPrimitive?.longOrNull ?: 0,
            it["region"]?.jsonPrimitive?.content ?: "", it["grouped"]?.jsonPrimitive?.booleanOrNull ?: false)
    }.toMutableList()
    // The seed's order is the feed's: newer first.
    val items = data["listings"]!!.jsonArray.map { it.jsonObject }.mapIndexed { index, it ->
        Item(it.int("id"), it.str("title"), it["price"]!!.jsonPrimitive.long, it.str("category"), categories[it.str("category")]!!.first(),
            it.int("seller"), it["city"]!!.jsonPrimitive.long, it["photos"]!!.jsonArray.map { p -> p.jsonPrimitive.content },
            it.str("description"), it["status"]?.jsonPrimitive?.content ?: "published", -index.toLong())
    }.toMutableList()
    val photos = ConcurrentHashMap<String, ByteArray>()
    val uploads = mutableListOf<Upload>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val attempts = ConcurrentHashMap<String, Attempt>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val phoneTokens = ConcurrentHashMap<String, Int>()
    /** Grows with every change of the listings; paging links carry it, an old one gets 409. */
    @Volatile var stamp = 1
    var bumpPrice = 100L
    /** What /api/region reports for the caller's IP. */
    var ipRegion: String? = "50"
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        items.flatMap { it.photos }.forEach { photos[it] = placeholder(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "market-site").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { route(Call(exchange)) }
            } catch (error: Exception) {
                error.printStackTrace()
                runCatching { exchange.sendResponseHeaders(500, -1) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The phone network: a call from [from] to [to] reaches the site. */
    fun incomingCall(from: String, to: String) = request("POST", "_phone/call", "from=${enc(from)}&to=${enc(to)}")

    private fun request(method: String, path: String, body: String): Int {
        val connection = java.net.URL(url + path).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }

    inner class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val query = parse(exchange.requestURI.rawQuery)
        private val raw = exchange.requestBody.readBytes()
        private val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val form: Map<String, String> = if (type.startsWith("application/x-www-form-urlencoded")) parse(String(raw)) else emptyMap()
        val json: JsonObject? = if (type.startsWith("application/json")) Json.parseToJsonElement(String(raw)).jsonObject else null
        val parts: List<Part> = if (type.startsWith("multipart/form-data")) multipart(raw, type.substringAfter("boundary=")) else emptyList()
        val session: Session? = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("session_token=") }?.substringAfter('=')?.let { sessions[it] }
        val seller get() = session?.let { s -> sellers.first { it.id == s.seller } }

        fun send(status: Int, body: String, type: String = "text/html; charset=utf-8") = send(status, body.toByteArray(), type)
        fun send(status: Int, body: ByteArray, type: String) {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }
        fun json(status: Int, body: String) = send(status, body, "application/json; charset=utf-8")
        fun error(status: Int, code: String, message: String) =
            json(status, """{"error":{"code":"$code","message":"${message.replace("\"", "\\\"")}"}}""")
        fun redirect(to: String) {
            exchange.responseHeaders.set("Location", to)
            exchange.sendResponseHeaders(303, -1)
        }
        fun cookie(value: String) = exchange.responseHeaders.add("Set-Cookie", value)
    }

    class Part(val name: String, val filename: String?, val bytes: ByteArray)

    private fun route(call: Call) {
        val p = call.path
        when {
            p == "/" -> feed(call)
            p.matches(Regex("/item/\\d+")) -> detail(call, p.substringAfterLast('/').toInt())
            p.matches(Regex("/seller/\\d+")) -> feed(call, p.substringAfterLast('/').toInt())
            p.startsWith("/uploads/") -> photos[p.removePrefix("/uploads/")]?.let { call.send(200, it, if (p.endsWith(".webp")) "image/webp" else "image/png") }
                ?: call.send(404, "Нет такого фото")
            p == "/health/ready" -> call.json(200, """{"status":"ok"}""")
            p == "/api/regions" -> call.json(200, JsonArray(regions).toString())
            p == "/api/cities" -> cities(call)
            p == "/api/region" -> call.json(200, """{"region":${ipRegion?.let { "\"$it\"" } ?: "null"},"allowed_by_ip":${ipRegion != null}}""")
            p == "/login" -> login(call)
            p == "/api/request_call" -> requestCall(call)
            p == "/_phone/call" -> phoneCall(call)
            p == "/api/check_status" -> call.send(200, attempts[call.form["attempt_id"]]?.let {
                when { it.confirmed -> "CONFIRMED"; System.currentTimeMillis() > it.expiresAt -> "EXPIRED"; else -> "PENDING" }
            } ?: "UNKNOWN", "text/plain")
            p == "/verify_call" -> verifyCall(call)
            call.session == null && p in setOf("/my", "/sell", "/upload", "/logout") || p.startsWith("/delete_item/") && call.session == null -> call.redirect("/login")
            p == "/my" -> call.send(200, profilePage(call.session!!))
            p == "/sell" -> sellPage(call)
            p == "/upload" -> upload(call)
            p.startsWith("/delete_item/") -> delete(call, p.substringAfterLast('/').toIntOrNull())
            p == "/logout" -> logout(call)
            p == "/api/toggle_favorite" -> toggleFavorite(call)
            p == "/api/spend_bump" -> bump(call)
            p.startsWith("/api/secure_phone/") -> securePhone(call, p.substringAfterLast('/'))
            else -> call.send(404, "<html><body><h1>Страница не найдена</h1></body></html>")
        }
    }

    // ---- feed ----

    private fun feed(call: Call, sellerId: Int? = null) {
        val q = call.query
        val stampParam = q["stamp"]?.toIntOrNull()
        if (stampParam != null && stampParam != stamp) return call.send(409, "<html><body>Страницы устарели</body></html>")
        val page = q["page"]?.toIntOrNull() ?: 1
        val favorites = call.session?.favorites.orEmpty()
        var list = items.filter { it.status == "published" }
        if (sellerId != null) {
            list = list.filter { it.seller == sellerId }
        } else {
            if (q["fav"] == "1") list = list.filter { it.id in favorites }
            when (q["mode"]) {
                "city" -> list = list.filter { it.city.toString() == q["city"] }
                "region" -> list = list.filter { cityRegion(it.city) == q["region"] }
            }
            q["q"]?.takeIf { it.isNotBlank() }?.let { text -> list = list.filter { it.title.contains(text, true) || it.description.contains(text, true) } }
            q["category"]?.takeIf { it.isNotBlank() }?.let { c -> list = list.filter { it.category == c } }
        }
        list = when (q["sort"]) {
            "cheap" -> list.sortedBy { it.price }
            "expensive" -> list.sortedByDescending { it.price }
            else -> list.sortedByDescending { it.bumped }
        }
        // A grouped seller shows as one card on the general feed.
        val cards = mutableListOf<String>()
        val grouped = mutableSetOf<Int>()
        list.forEach { item ->
            val seller = sellers.first { it.id == item.seller }
            if (sellerId == null && q["fav"] != "1" && seller.grouped) {
                if (grouped.add(seller.id)) cards += groupCard(seller, list.filter { it.seller == seller.id })
            } else cards += card(item, item.id in favorites)
        }
        val size = 6
        val shown = cards.drop((page - 1) * size).take(size)
        val next = if (cards.size > page * size) {
            val params = q.filterKeys { it != "page" && it != "stamp" } + mapOf("page" to "${page + 1}", "stamp" to "$stamp")
            """<div class="pagination"><a rel="next" href="${html(call.path + "?" + params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" })}">Вперёд →</a></div>"""
        } else ""
        val heading = sellerId?.let { id ->
            val seller = sellers.firstOrNull { it.id == id } ?: return call.send(404, "Продавец не найден")
            """<div class="seller-heading"><h1>${html(seller.name)}</h1><p>${html(seller.name)} · ${list.size} объявл. на сайте</p></div>"""
        }.orEmpty()
        val body = if (shown.isEmpty()) """<div class="empty-local">Ничего не найдено</div>"""
        else """<div class="product-grid">${shown.joinToString("\n")}</div>$next"""
        call.send(200, page("Объявления", """<div class="search-container"></div>$heading$body"""))
    }

    private fun card(item: Item, favorite: Boolean) = """
        <div class="card">
          <a href="/item/${item.id}"><img src="${item.photos.firstOrNull()?.let { "/uploads/$it" }.orEmpty()}" alt=""></a>
          <button class="fav-btn${if (favorite) " active" else ""}" data-id="${item.id}">★</button>
          <div class="p"><h3><a href="/item/${item.id}">${html(item.title)}</a></h3>
          <p>${html(item.category)}</p>
          <div class="price">${rub(item.price)}</div>
          <div class="item-location">${html(location(item))}</div>
          <a class="seller-link" href="/seller/${item.seller}">Все объявления продавца</a></div>
        </div>"""

    private fun groupCard(seller: Seller, list: List<Item>) = """
        <div class="card grouped-card card-gold" data-group-count="${list.size}">
          <a href="/seller/${seller.id}"><img src="${list.first().photos.firstOrNull()?.let { "/uploads/$it" }.orEmpty()}" alt=""></a>
          <div class="p"><h3>${html(list.first().title)} и ещё ${list.size - 1}</h3>
          <p class="group-details">${html(seller.name)}
${html(location(list.first()))}</p>
          <div class="price">от ${rub(list.minOf { it.price })}</div>
          <a class="group-open" href="/seller/${seller.id}">Смотреть все ${list.size} объявления</a></div>
        </div>"""

    private fun detail(call: Call, id: Int) {
        val item = items.firstOrNull { it.id == id && (it.status == "published" || it.seller == call.session?.seller) }
            ?: return call.send(404, page("Нет объявления", "<h1>Объявление не найдено</h1>"))
        val seller = sellers.first { it.id == item.seller }
        val contact = call.session?.let { session ->
            val token = hex(16).also { phoneTokens[it] = item.id }
            """<button onclick="revealPhone(this, '$token')">Показать телефон</button>
               <input type="hidden" name="csrf_token" value="${session.csrf}">"""
        } ?: """<a href="/login">Войдите, чтобы увидеть телефон</a>"""
        val gallery = item.photos.joinToString(", ") { "\"/uploads/$it\"" }
        call.send(200, page(item.title, """
            <div class="item-gallery">${item.photos.firstOrNull()?.let { """<img src="/uploads/$it">""" }.orEmpty()}</div>
            <script>const imagesArray = [$gallery];</script>
            <div class="item-details">
              <h1>${html(item.title)}</h1>
              <div class="item-category">${html(item.category)}</div>
              <div class="price">${rub(item.price)}</div>
              <div class="item-location">${html(location(item))}</div>
              <div class="item-description">${html(item.description)}</div>
              <div class="item-contact">$contact</div>
              <div class="seller-card"><p>Продавец</p><p>${html(seller.name)}</p></div>
            </div>"""))
    }

    private fun cities(call: Call) {
        val region = call.query["region"].orEmpty()
        val text = call.query["q"].orEmpty()
        val number = call.query["page"]?.toIntOrNull() ?: 1
        val all = cities.filter { it.str("region_id") == region && it.str("name").contains(text, true) }
        val size = 10
        val page = all.drop((number - 1) * size).take(size)
        call.json(200, """{"items":${JsonArray(page)},"has_more":${all.size > number * size}}""")
    }

    // ---- login by flash call ----

    private fun login(call: Call) {
        val token = hex(12)
        val challenge = hex(32)
        challenges[token] = challenge
        call.send(200, page("Вход", """<form id="login-form"><input type="hidden" id="ct" name="form_token" value="$token">
            <input type="hidden" id="pow_challenge" value="$challenge"></form>"""))
    }

    private fun requestCall(call: Call) {
        val f = call.form
        val challenge = challenges.remove(f["form_token"]) ?: return call.error(400, "form", "Форма входа устарела. Обновите страницу.")
        val hash = MessageDigest.getInstance("SHA-256").digest("$challenge${f["pow_solution"]}".toByteArray())
        if (hash[0].toInt() != 0 || hash[1].toInt() != 0) return call.error(400, "pow", "Проверка входа не пройдена")
        if (!f["website"].isNullOrEmpty()) return call.error(400, "bot", "Запрос отклонён")
        val phone = f["phone"].orEmpty().filter { it.isDigit() || it == '+' }
        if (!Regex("\\+?[0-9]{10,15}").matches(phone)) return call.error(400, "phone", "Укажите номер телефона в формате +7XXXXXXXXXX")
        if (f["username"].isNullOrBlank()) return call.error(400, "name", "Укажите имя")
        val attempt = Attempt(hex(8), phone, f["username"]!!.trim(), "+7800" + (1000000 + random.nextInt(8999999)), System.currentTimeMillis() + 120_000)
        attempts[attempt.id] = attempt
        call.json(200, """{"attempt_id":"${attempt.id}","call_number":"${attempt.number}","remaining_seconds":120}""")
    }

    private fun phoneCall(call: Call) {
        val from = call.form["from"].orEmpty().filter { it.isDigit() || it == '+' }
        val attempt = attempts.values.firstOrNull { it.number == call.form["to"] && it.phone == from && System.currentTimeMillis() < it.expiresAt }
            ?: return call.send(404, "no call", "text/plain")
        attempt.confirmed = true
        call.send(200, "ok", "text/plain")
    }

    private fun verifyCall(call: Call) {
        val attempt = attempts[call.form["attempt_id"]]?.takeIf { it.confirmed } ?: return call.error(403, "call", "Звонок не подтверждён")
        attempts.remove(attempt.id)
        val seller = sellers.firstOrNull { it.phone == attempt.phone }
            ?: Seller((sellers.maxOf { it.id }) + 1, attempt.name, attempt.phone, 0, ipRegion ?: "", false).also { sellers += it }
        val token = hex(24)
        sessions[token] = Session(seller.id, hex(16))
        call.cookie("session_token=$token; Path=/; Max-Age=2592000; HttpOnly")
        call.redirect("/my")
    }

    private fun logout(call: Call) {
        val token = sessions.entries.first { it.value === call.session }.key
        if (call.form["csrf_token"] != call.session!!.csrf) return call.error(403, "csrf", "Неверный токен")
        sessions.remove(token)
        call.cookie("session_token=; Path=/; Max-Age=0")
        call.redirect("/")
    }

    // ---- account ----

    private fun profilePage(session: Session): String {
        val seller = sellers.first { it.id == session.seller }
        val own = items.filter { it.seller == seller.id }.sortedByDescending { it.bumped }.joinToString("\n") { item ->
            """<div class="card ${item.status}"><img src="${item.photos.firstOrNull()?.let { "/uploads/$it" }.orEmpty()}">
               <div class="title"><a href="/item/${item.id}">${html(item.title)}</a></div><div class="price">${rub(item.price)}</div></div>"""
        }
        return page("Кабинет", """<div class="container">
            <div class="profile-name">${html(seller.name)}</div>
            <div class="profile-balance">Баланс: <strong>${"%,d".format(seller.balance).replace(',', ' ')}</strong> пихкоинов</div>
            <input type="hidden" name="csrf_token" value="${session.csrf}">
            $own</div>""")
    }

    private fun toggleFavorite(call: Call) {
        val session = call.session ?: return call.error(401, "auth", "Войдите в аккаунт")
        val id = call.json?.get("item_id")?.jsonPrimitive?.intOrNull ?: return call.error(400, "item", "Нет объявления")
        if (items.none { it.id == id }) return call.error(404, "item", "Объявление не найдено")
        val now = if (!session.favorites.remove(id)) session.favorites.add(id) else false
        call.json(200, """{"favorite":$now}""")
    }

    private fun securePhone(call: Call, token: String) {
        val session = call.session ?: return call.error(401, "auth", "Войдите в аккаунт")
        if (call.form["csrf_token"] != session.csrf) return call.error(403, "csrf", "Неверный токен")
        val item = phoneTokens[token]?.let { id -> items.first { it.id == id } } ?: return call.error(404, "token", "Контакт недоступен")
        val phone = sellers.first { it.id == item.seller }.phone
        // The number travels XOR-ed with 7, reversed and in base64.
        val encoded = phone.map { (it.code xor 7).toChar() }.joinToString("").reversed()
        call.send(200, Base64.getEncoder().encodeToString(encoded.toByteArray()), "text/plain")
    }

    private fun bump(call: Call) {
        val session = call.session ?: return call.error(401, "auth", "Войдите в аккаунт")
        if (call.form["csrf_token"] != session.csrf) return call.error(403, "csrf", "Неверный токен")
        val seller = call.seller!!
        val item = items.firstOrNull { it.id.toString() == call.form["item_id"] && it.seller == seller.id && it.status == "published" }
            ?: return call.error(404, "item", "Объявление не найдено")
        if (seller.balance < bumpPrice) return call.error(402, "balance", "Недостаточно пихкоинов: нужно $bumpPrice")
        seller.balance -= bumpPrice
        item.bumped = (items.maxOf { it.bumped }) + 1
        stamp++
        call.send(200, profilePage(session))
    }

    private fun delete(call: Call, id: Int?) {
        val session = call.session!!
        if (call.form["csrf_token"] != session.csrf) return call.error(403, "csrf", "Неверный токен")
        val item = items.firstOrNull { it.id == id && it.seller == session.seller } ?: return call.error(404, "item", "Объявление не найдено")
        item.status = "pending_deletion"
        stamp++
        call.redirect("/my")
    }

    // ---- publishing ----

    private fun sellPage(call: Call) {
        val seller = call.seller!!
        val options = categories.keys.joinToString("") { """<option value="${html(it)}">${html(it)}</option>""" }
        val leaves = categories.entries.joinToString("") { (category, names) ->
            names.joinToString("") { """<option value="${leafId(category, it)}" data-category="${html(category)}">${html(it)}</option>""" }
        }
        call.send(200, page("Подать объявление", """<form id="upload-form" method="post" action="/upload" enctype="multipart/form-data">
            <input type="hidden" name="csrf_token" value="${call.session!!.csrf}">
            <select name="category"><option value="">Выберите</option>$options</select>
            <select name="leaf_subcategory_id"><option value="">Выберите</option>$leaves</select>
            <div class="geo-fields" data-user-region="${seller.region}"></div></form>"""))
    }

    private fun upload(call: Call) {
        val session = call.session!!
        val fields = call.parts.filter { it.filename == null }.associate { it.name to String(it.bytes) }
        val files = call.parts.filter { it.filename != null && it.name == "photos" }
        uploads += Upload(fields, files.map { it.bytes })
        fun refuse(message: String) = call.send(200, page("Ошибка", "<script>alert('$message')</script><p>$message</p>"))
        if (fields["csrf_token"] != session.csrf) return refuse("Сессия устарела, обновите страницу")
        val title = fields["title"].orEmpty()
        if (title.isBlank() || title.toByteArray().size > 500) return refuse("Проверьте название")
        val price = fields["price"]?.toDoubleOrNull()?.takeIf { it >= 0 } ?: return refuse("Проверьте цену")
        val category = fields["category"].orEmpty()
        val leaf = categories[category]?.firstOrNull { leafId(category, it) == fields["leaf_subcategory_id"] } ?: return refuse("Выберите категорию")
        val seller = sellers.first { it.id == session.seller }
        val city = fields["city_id"]?.toLongOrNull()?.takeIf { cityRegion(it) == seller.region && fields["region_id"] == seller.region }
            ?: return refuse("Выберите город в своём регионе")
        if (files.isEmpty() || files.size > 10) return refuse("Добавьте от 1 до 10 фото")
        val id = items.maxOf { it.id } + 1
        val names = files.mapIndexed { index, part -> "u$id-$index.webp".also { photos[it] = part.bytes } }
        items += Item(id, title, price.toLong(), category, leaf, seller.id, city, names, fields["description"].orEmpty(), "pending", items.maxOf { it.bumped } + 1)
        call.send(200, page("Готово", "<p>Объявление отправлено на модерацию.</p>"))
    }

    // ---- helpers ----

    private fun leafId(category: String, leaf: String) = "${categories.keys.indexOf(category) + 1}${categories[category]!!.indexOf(leaf) + 1}"
    private fun cityRegion(city: Long) = cities.firstOrNull { it.long("id") == city }?.str("region_id")
    private fun location(item: Item): String {
        val city = cities.first { it.long("id") == item.city }
        return regions.first { it.str("id") == city.str("region_id") }.str("name") + ", " + city.str("name")
    }
    private fun rub(value: Long) = "%,d".format(value).replace(',', '\u00a0') + "\u00a0₽"
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun page(title: String, body: String) =
        """<!doctype html><html lang="ru"><head><meta charset="utf-8"><title>${html(title)}</title></head><body>$body</body></html>"""

    private fun placeholder(name: String): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xff) / 255f, 0.5f, 0.85f)
        g.fillRect(0, 0, 64, 48)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun enc(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)
        fun parse(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
        private fun JsonObject.int(key: String) = this[key]!!.jsonPrimitive.int
        private fun JsonObject.long(key: String) = this[key]!!.jsonPrimitive.long

        private fun multipart(body: ByteArray, boundary: String): List<Part> {
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--${boundary.trim('"')}").drop(1).filter { !it.startsWith("--") }.map { chunk ->
                val head = chunk.substringBefore("\r\n\r\n")
                val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val disposition = head.lines().first { it.startsWith("Content-Disposition", true) }
                Part(Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1],
                    Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                    content.toByteArray(Charsets.ISO_8859_1))
            }
        }

        /** Runs the stand-in alone: prints its address and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val site = MarketSite(args.firstOrNull()?.toInt() ?: 0)
            println("market.example stand-in: ${site.url}")
            Thread.currentThread().join()
        }
    }
}
