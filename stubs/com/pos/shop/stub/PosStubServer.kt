/*
 * STAND-IN for the Shop POS backend, which cannot be had here. A small in-memory HTTP server on
 * the JDK's com.sun.net.httpserver and Gson that serves every route of com.pos.shop.data.PosApi,
 * with the bodies that the app's DTOs describe, computed from its own state. It binds 127.0.0.1
 * on the port it is given (0 = any free one) and starts seeded with one shop, an admin, a seller,
 * three products and the plans. Paid plans are billing, which is not rebuilt: choosing one is
 * recorded as requestedPlan and stays unpaid; only a test's own call to markPaid activates it.
 */
package com.pos.shop.stub

import com.google.gson.GsonBuilder
import com.pos.shop.data.BrandsResponse
import com.pos.shop.data.CatalogItem
import com.pos.shop.data.CatalogNameBody
import com.pos.shop.data.CategoriesResponse
import com.pos.shop.data.CheckoutRequest
import com.pos.shop.data.LoginRequest
import com.pos.shop.data.LoginResponse
import com.pos.shop.data.LowStockDto
import com.pos.shop.data.OkResponse
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.OrderLine
import com.pos.shop.data.OrderListResponse
import com.pos.shop.data.OrderSummary
import com.pos.shop.data.PasswordRequest
import com.pos.shop.data.PlanDto
import com.pos.shop.data.PlanSelectBody
import com.pos.shop.data.PlansResponse
import com.pos.shop.data.Product
import com.pos.shop.data.ProductBody
import com.pos.shop.data.ProductListResponse
import com.pos.shop.data.ReportDto
import com.pos.shop.data.ReportSummary
import com.pos.shop.data.Seller
import com.pos.shop.data.SellerBody
import com.pos.shop.data.SellerListResponse
import com.pos.shop.data.SellerReport
import com.pos.shop.data.SettingsDto
import com.pos.shop.data.ShopDto
import com.pos.shop.data.ShopUpdateBody
import com.pos.shop.data.StockConflict
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

class PosStubServer(port: Int = 0) {
    companion object {
        const val SHOP = "corner"
        const val ADMIN = "admin"
        const val ADMIN_PASSWORD = "admin123"
        const val SELLER = "sam"
        const val SELLER_PASSWORD = "seller123"
        private val PLANS = listOf(
            PlanDto("FREE", "Free", "0", 5),
            PlanDto("PRO", "Pro", "49", 500),
            PlanDto("BUSINESS", "Business", "99", null),
        )
    }

    private class Fail(
        val status: Int,
        message: String,
        val fields: Map<String, String>? = null,
        val conflicts: List<StockConflict>? = null,
    ) : Exception(message)

    private class User(
        val id: Long, var username: String, var displayName: String, var password: String,
        var role: String, var active: Boolean, var mustChange: Boolean = false,
    )

    private class Item(
        val id: Long, var barcode: String, var name: String, var costPrice: String, var sellingPrice: String,
        var stock: Int, var saleType: String, var category: String?, var brand: String?, var notes: String?,
        var updatedAt: String = Instant.now().toString(),
    )

    private class Order(val detail: OrderDetail, val at: Instant)

    private val gson = GsonBuilder().serializeNulls().create()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var nextId = 100L
    private val users = mutableListOf(
        User(1, ADMIN, "Amal Admin", ADMIN_PASSWORD, "ADMIN", true),
        User(2, SELLER, "Sam Seller", SELLER_PASSWORD, "SELLER", true),
    )
    private val tokens = mutableMapOf<String, Long>()
    private val items = mutableListOf(
        Item(11, "5000111", "Cola 330ml", "0.90", "1.50", 24, "UNIT", "Drinks", "Fizzy", null),
        Item(12, "5000222", "Bread", "1.20", "2.00", 3, "UNIT", "Bakery", null, null),
        Item(13, "2000333", "Apples", "2.00", "3.20", 5000, "WEIGHT", "Fruit", null, "Sold per kg"),
    )
    private val categories = mutableListOf(CatalogItem(1, "Bakery"), CatalogItem(2, "Drinks"), CatalogItem(3, "Fruit"))
    private val brands = mutableListOf(CatalogItem(4, "Fizzy"))
    private val orders = mutableListOf<Order>()
    private val logos = mutableMapOf<String, ByteArray>()
    private var displayName = "Corner Shop"
    private var phone: String? = null
    private var email: String? = null
    private var logoUrl: String? = null
    private var currency = "AED"
    private var timezone = "Asia/Dubai"
    private var plan = PLANS[0]
    private var requestedPlan: PlanDto? = null
    private var planExpiresAt: String? = null

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** Set by a test: runs on each request's own thread before it is served, e.g. to hold one back. */
    @Volatile var beforeServing: (HttpExchange) -> Unit = {}

    fun start(): PosStubServer = apply {
        http.createContext("/") { beforeServing(it); handle(it) }
        // A thread per request, so one that a test holds back does not hold up the others.
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The billing step, done by a test: activates [planCode] for 30 days. */
    @Synchronized
    fun markPaid(planCode: String) {
        plan = PLANS.first { it.code == planCode }
        requestedPlan = null
        planExpiresAt = Instant.now().plus(30, ChronoUnit.DAYS).toString()
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.status to mapOf("error" to e.message, "fields" to e.fields, "conflicts" to e.conflicts)
        } catch (e: Exception) {
            400 to mapOf("error" to (e.message ?: "Bad request"), "fields" to null, "conflicts" to null)
        }
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val id = path.substringAfterLast('/').toLongOrNull()
        val key = ex.requestMethod + " " + path.replace(Regex("/\\d+$"), "/{id}")
        if (key.startsWith("GET /logos/")) return logos[path] ?: throw Fail(404, "Not found")
        if (key == "POST /api/login") return login(ex, read(ex))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = users.firstOrNull { it.id == tokens[token] } ?: throw Fail(401, "Log in again")
        when (key) {
            "POST /api/logout" -> return OkResponse().also { tokens.remove(token) }
            "POST /api/account/password" -> return changePassword(user, read(ex))
        }
        if (user.mustChange) throw Fail(403, "password_change_required")
        val q = query(ex)
        when (key) {
            "GET /api/plans" -> return PlansResponse(PLANS)
            "GET /api/shop" -> return shop(ex)
            "GET /api/settings" -> return SettingsDto(currency, timezone, shop(ex))
            "GET /api/categories" -> return CategoriesResponse(categories.sortedBy { it.name.lowercase() })
            "GET /api/brands" -> return BrandsResponse(brands.sortedBy { it.name.lowercase() })
            "GET /api/products" -> return ProductListResponse(search(q["q"]))
            "GET /api/products/by-barcode" ->
                return items.firstOrNull { it.barcode == q["barcode"] }?.let(::product)
                    ?: throw Fail(404, "Product not found")
            "POST /api/orders" -> return checkout(user, read(ex))
            "GET /api/orders/{id}" -> return orders.firstOrNull { it.detail.id == id && (user.role == "ADMIN" || it.detail.sellerId == user.id) }
                ?.detail ?: throw Fail(404, "Order not found")
        }
        if (user.role != "ADMIN") throw Fail(403, "Only an admin can do this")
        return when (key) {
            "PUT /api/shop" -> updateShop(ex, read(ex))
            "PUT /api/settings" -> read<SettingsDto>(ex).let {
                setCurrencyAndZone(it.currencyLabel, it.timezone)
                SettingsDto(currency, timezone, shop(ex))
            }
            "POST /api/shop/logo" -> uploadLogo(ex)
            "DELETE /api/shop/logo" -> shop(ex).also { logoUrl = null }.copy(logoUrl = null)
            "PUT /api/shop/plan" -> selectPlan(ex, read(ex))
            "POST /api/categories" -> addCatalog(categories, read<CatalogNameBody>(ex).name, "category")
            "DELETE /api/categories/{id}" -> removeCatalog(categories, id)
            "POST /api/brands" -> addCatalog(brands, read<CatalogNameBody>(ex).name, "brand")
            "DELETE /api/brands/{id}" -> removeCatalog(brands, id)
            "GET /api/sellers" -> SellerListResponse(users.map(::seller))
            "POST /api/sellers" -> saveSeller(null, read(ex))
            "PUT /api/sellers/{id}" -> saveSeller(users.firstOrNull { it.id == id } ?: throw Fail(404, "User not found"), read(ex))
            "POST /api/products" -> saveProduct(null, read(ex))
            "PUT /api/products/{id}" -> saveProduct(items.firstOrNull { it.id == id } ?: throw Fail(404, "Product not found"), read(ex))
            "DELETE /api/products/{id}" -> deleteProduct(id)
            "GET /api/orders" -> OrderListResponse(ordersIn(q).sortedByDescending { it.at }.map { o ->
                val d = o.detail
                OrderSummary(d.id, d.sellerId, d.sellerName, d.createdAt, d.lines.size, d.total)
            })
            "GET /api/reports" -> report(ordersIn(q))
            "GET /api/reports/low-stock" -> lowStock(q["threshold"]?.toIntOrNull())
            else -> throw Fail(404, "Not found")
        }
    }

    // ---------------- auth ----------------

    private fun login(ex: HttpExchange, body: LoginRequest): LoginResponse {
        val user = users.firstOrNull { it.username == body.username }
        if (body.shopName != SHOP || user == null || user.password != body.password) {
            throw Fail(401, "Wrong shop name, username or password")
        }
        if (!user.active) throw Fail(403, "This user is disabled")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return LoginResponse(token, user.role, user.displayName, user.mustChange, shop(ex))
    }

    private fun changePassword(user: User, body: PasswordRequest): OkResponse {
        if (body.currentPassword != user.password) throw Fail(401, "Current password is incorrect")
        if (body.newPassword.length < 6) throw Fail(400, "Invalid input", mapOf("newPassword" to "Use at least 6 characters"))
        user.password = body.newPassword
        user.mustChange = false
        return OkResponse(ok = true, mustChangePassword = false)
    }

    // ---------------- shop ----------------

    private fun shop(ex: HttpExchange): ShopDto {
        val max = plan.maxProducts
        return ShopDto(
            id = 1, shopName = SHOP, displayName = displayName, phone = phone, email = email,
            logoUrl = logoUrl?.let { if (it.startsWith("/logos/")) host(ex) + it else it }, currencyLabel = currency, timezone = timezone,
            planCode = plan.code, plan = plan, requestedPlan = requestedPlan, planExpiresAt = planExpiresAt,
            productCount = items.size, maxProducts = max, canAddProduct = max == null || items.size < max,
        )
    }

    private fun host(ex: HttpExchange) = "http://" + ex.requestHeaders.getFirst("Host")

    private fun setCurrencyAndZone(currencyLabel: String?, zone: String?) {
        val fields = mutableMapOf<String, String>()
        if (currencyLabel.isNullOrBlank()) fields["currencyLabel"] = "Currency is required"
        if (runCatching { ZoneId.of(zone) }.isFailure) fields["timezone"] = "Unknown timezone"
        if (fields.isNotEmpty()) throw Fail(400, "Invalid input", fields)
        currency = currencyLabel!!.trim()
        timezone = zone!!
    }

    private fun updateShop(ex: HttpExchange, body: ShopUpdateBody): ShopDto {
        if (body.displayName.isNullOrBlank()) throw Fail(400, "Invalid input", mapOf("displayName" to "Display name is required"))
        setCurrencyAndZone(body.currencyLabel, body.timezone)
        displayName = body.displayName
        phone = body.phone
        email = body.email
        // The shop sends back the absolute address it was given; a stored logo keeps its path.
        logoUrl = body.logoUrl?.removePrefix(host(ex))
        return shop(ex)
    }

    private fun uploadLogo(ex: HttpExchange): ShopDto {
        val image = multipartFile(ex) ?: throw Fail(400, "No image uploaded")
        val path = "/logos/${++nextId}.jpg"
        logos[path] = image
        logoUrl = path
        return shop(ex)
    }

    private fun selectPlan(ex: HttpExchange, body: PlanSelectBody): ShopDto {
        val chosen = PLANS.firstOrNull { it.code == body.planCode } ?: throw Fail(400, "Unknown plan")
        if (chosen.code != "FREE") {
            requestedPlan = chosen
            throw Fail(402, "Payment required: the ${chosen.name} plan starts once it is paid")
        }
        plan = chosen
        requestedPlan = null
        planExpiresAt = null
        return shop(ex)
    }

    // ---------------- catalogue and users ----------------

    private fun addCatalog(list: MutableList<CatalogItem>, raw: String?, what: String): CatalogItem {
        val name = raw?.trim().orEmpty()
        if (name.isEmpty()) throw Fail(400, "Invalid input", mapOf("name" to "Name is required"))
        if (list.any { it.name.equals(name, ignoreCase = true) }) throw Fail(409, "This $what already exists")
        return CatalogItem(++nextId, name).also { list += it }
    }

    private fun removeCatalog(list: MutableList<CatalogItem>, id: Long?): OkResponse {
        if (!list.removeIf { it.id == id }) throw Fail(404, "Not found")
        return OkResponse()
    }

    private fun seller(u: User) = Seller(u.id, u.username, u.displayName, u.role, u.active)

    private fun saveSeller(existing: User?, body: SellerBody): Seller {
        val fields = mutableMapOf<String, String>()
        val username = body.username?.trim().orEmpty()
        if (body.displayName.isNullOrBlank()) fields["displayName"] = "Display name is required"
        if (username.isEmpty()) fields["username"] = "Username is required"
        else if (users.any { it.username == username && it !== existing }) fields["username"] = "Username is taken"
        if (existing == null && body.password.isNullOrBlank()) fields["password"] = "Password is required"
        if (body.role !in setOf("ADMIN", "SELLER")) fields["role"] = "Unknown role"
        if (fields.isNotEmpty()) throw Fail(400, "Invalid input", fields)
        val user = existing ?: User(++nextId, username, "", "", "SELLER", true).also { users += it }
        user.username = username
        user.displayName = body.displayName.trim()
        user.role = body.role
        user.active = body.active
        // A password set by an admin is temporary: its owner must change it at the next login.
        body.password?.takeIf { it.isNotBlank() }?.let { user.password = it; user.mustChange = true }
        if (!user.active) tokens.values.removeIf { it == user.id }
        return seller(user)
    }

    // ---------------- products ----------------

    private fun product(i: Item) = Product(
        i.id, i.barcode, i.name, i.sellingPrice, i.stock, i.category, i.brand, i.notes, i.updatedAt, i.costPrice, i.saleType,
    )

    private fun search(q: String?): List<Product> {
        val text = q?.trim().orEmpty()
        return items.filter { it.name.contains(text, ignoreCase = true) || it.barcode.contains(text) }
            .sortedBy { it.name.lowercase() }.map(::product)
    }

    private fun saveProduct(existing: Item?, body: ProductBody): Product {
        val money = Regex("""\d{1,10}(\.\d{1,2})?""")
        val fields = mutableMapOf<String, String>()
        val barcode = body.barcode?.trim().orEmpty()
        if (barcode.isEmpty()) fields["barcode"] = "Barcode is required"
        else if (items.any { it.barcode == barcode && it !== existing }) fields["barcode"] = "Another product has this barcode"
        if (body.name.isNullOrBlank()) fields["name"] = "Name is required"
        if (!money.matches(body.costPrice.orEmpty())) fields["costPrice"] = "Cost must be a price like 1.50"
        if (!money.matches(body.sellingPrice.orEmpty())) fields["sellingPrice"] = "Price must be a price like 1.50"
        if (body.stockQuantity < 0) fields["stockQuantity"] = "Stock cannot be negative"
        if (body.saleType !in setOf("UNIT", "WEIGHT")) fields["saleType"] = "Sale type is UNIT or WEIGHT"
        if (fields.isNotEmpty()) throw Fail(400, "Invalid input", fields)
        val max = plan.maxProducts
        if (existing == null && max != null && items.size >= max) {
            throw Fail(403, "The ${plan.name} plan allows $max products. Choose a bigger plan to add more.")
        }
        // A category or brand typed on a product joins the shop's lists.
        body.category?.let { c -> if (categories.none { it.name.equals(c, true) }) categories += CatalogItem(++nextId, c) }
        body.brand?.let { b -> if (brands.none { it.name.equals(b, true) }) brands += CatalogItem(++nextId, b) }
        val item = existing ?: Item(++nextId, barcode, "", "", "", 0, "UNIT", null, null, null).also { items += it }
        item.barcode = barcode
        item.name = body.name.trim()
        item.costPrice = body.costPrice
        item.sellingPrice = body.sellingPrice
        item.stock = body.stockQuantity
        item.saleType = body.saleType
        item.category = body.category
        item.brand = body.brand
        item.notes = body.notes
        item.updatedAt = Instant.now().toString()
        return product(item)
    }

    private fun deleteProduct(id: Long?): OkResponse {
        val item = items.firstOrNull { it.id == id } ?: throw Fail(404, "Product not found")
        if (orders.any { o -> o.detail.lines.any { it.productId == id } }) {
            throw Fail(409, "This product has been sold, so it cannot be deleted")
        }
        items.remove(item)
        return OkResponse()
    }

    // ---------------- orders and reports ----------------

    private fun cents(price: String) = BigDecimal(price).setScale(2)

    private fun text(amount: BigDecimal) = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Unit lines: price × quantity; weight lines: price per kg × grams / 1000. */
    private fun lineAmount(price: String, weight: Boolean, quantity: Int, grams: Int): BigDecimal =
        if (weight) cents(price) * BigDecimal(grams) / BigDecimal(1000)
        else cents(price) * BigDecimal(quantity)

    private fun checkout(user: User, body: CheckoutRequest): OrderDetail {
        if (body.lines.isNullOrEmpty()) throw Fail(400, "The sale is empty")
        val picked = body.lines.map { line ->
            val item = items.firstOrNull { it.barcode == line.barcode } ?: throw Fail(404, "Unknown product ${line.barcode}")
            val amount = if (item.saleType == "WEIGHT") line.weightGrams ?: 0 else line.quantity
            if (amount < 1) throw Fail(400, "Invalid input", mapOf(line.barcode to "Amount must be above zero"))
            Triple(item, line, amount)
        }
        val conflicts = picked.filter { (item, _, amount) -> amount > item.stock }
            .map { (item, _, amount) -> StockConflict(item.barcode, item.stock, amount) }
        if (conflicts.isNotEmpty()) throw Fail(409, "Not enough stock", conflicts = conflicts)
        val lines = picked.map { (item, line, amount) ->
            item.stock -= amount
            val weight = item.saleType == "WEIGHT"
            val grams = if (weight) amount else 0
            OrderLine(
                item.id, item.barcode, item.name, if (weight) 1 else line.quantity, item.sellingPrice,
                text(lineAmount(item.sellingPrice, weight, line.quantity, grams)), item.costPrice, item.saleType, grams,
            )
        }
        val now = Instant.now()
        val total = text(lines.fold(BigDecimal.ZERO) { sum, l -> sum + cents(l.lineTotal) })
        val detail = OrderDetail(++nextId, user.id, user.displayName, now.toString(), total, lines)
        orders += Order(detail, now)
        return detail
    }

    /** Orders whose day, in the shop's timezone, lies within from..to, for one seller or all. */
    private fun ordersIn(q: Map<String, String>): List<Order> {
        val from = LocalDate.parse(q["from"] ?: throw Fail(400, "from is required"))
        val to = LocalDate.parse(q["to"] ?: throw Fail(400, "to is required"))
        val sellerId = q["sellerId"]?.toLongOrNull()
        val zone = ZoneId.of(timezone)
        return orders.filter { o ->
            val day = o.at.atZone(zone).toLocalDate()
            !day.isBefore(from) && !day.isAfter(to) && (sellerId == null || o.detail.sellerId == sellerId)
        }
    }

    private fun report(list: List<Order>): ReportDto {
        fun revenue(os: List<Order>) = os.fold(BigDecimal.ZERO) { s, o -> s + cents(o.detail.total) }
        fun cost(os: List<Order>) = os.flatMap { it.detail.lines }.fold(BigDecimal.ZERO) { s, l ->
            val weight = l.saleType == "WEIGHT"
            s + lineAmount(l.costPrice ?: "0", weight, l.quantity, l.weightGrams).setScale(2, RoundingMode.HALF_UP)
        }
        val units = list.flatMap { it.detail.lines }.sumOf { if (it.saleType == "WEIGHT") 1 else it.quantity }
        val summary = ReportSummary(list.size, units, text(revenue(list)), text(cost(list)), text(revenue(list) - cost(list)))
        val bySeller = list.groupBy { it.detail.sellerId }.map { (id, os) ->
            SellerReport(id, os.first().detail.sellerName, os.size, text(revenue(os)), text(revenue(os) - cost(os)))
        }
        return ReportDto(summary, bySeller)
    }

    /** Unit stock at or below the threshold, weight stock at or below that many kilograms. */
    private fun lowStock(threshold: Int?): LowStockDto {
        if (threshold == null || threshold < 0) throw Fail(400, "Invalid input", mapOf("threshold" to "Use a whole number, zero or more"))
        val low = items.filter { it.stock <= if (it.saleType == "WEIGHT") threshold * 1000 else threshold }
        return LowStockDto(threshold, low.sortedBy { it.name.lowercase() }.map(::product))
    }

    // ---------------- wire ----------------

    private inline fun <reified T> read(ex: HttpExchange): T =
        gson.fromJson(ex.requestBody.reader().readText(), T::class.java) ?: throw Fail(400, "Body is required")

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** The first file part of a multipart/form-data body. */
    private fun multipartFile(ex: HttpExchange): ByteArray? {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        val body = ex.requestBody.readBytes()
        val start = indexOf(body, "\r\n\r\n".toByteArray(), 0).takeIf { it >= 0 }?.plus(4) ?: return null
        val end = indexOf(body, "\r\n--$boundary".toByteArray(), start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end).takeIf { it.isNotEmpty() }
    }

    private fun indexOf(data: ByteArray, part: ByteArray, from: Int): Int =
        (from..data.size - part.size).firstOrNull { i -> part.indices.all { data[i + it] == part[it] } } ?: -1
}
