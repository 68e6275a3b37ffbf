// Stand-in for the app's backend server (the real one can't be had): a small in-memory HTTP server
// on the JDK's com.sun.net.httpserver, seeded from data.json next to this file; paths in ROUTES.md.
// Online payment is a billing stand-in: a bill stays unpaid until a test calls markBillPaid(billId)
// (or POST /bills/{id}/pay). Sign-in with Apple/Facebook is not rebuilt: plain stand-in identities.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.min

class BackendStub @JvmOverloads constructor(
    requestedPort: Int = 8089,
    dataFile: File = File(System.getProperty("backend.data") ?: "stubs/backend/data.json")
) {
    class User(
        var id: Int = 0, var email: String? = null, var password: String? = null, var first_name: String? = null,
        var last_name: String? = null, var mobile_number: String? = null, var is_email_verified: Int = 0,
        var player_id: String? = null, var facebook_uid: String? = null, var apple_sub_id: String? = null,
        var balance: Int = 0, var expiry: String = "", var deleted: Boolean = false,
        var credit_history: MutableList<Tx> = mutableListOf()
    )
    class Tx(var id: Int = 0, var type: Int = 0, var credit: Int = 0, var remark: String? = null, var at: String = "")
    class Order(val id: Int, val user: User, val created: LocalDateTime, val shareCode: String) {
        var json = JsonObject(); var promo: JsonObject? = null; var confirmed = false; var deleted = false
        var paidBy = 0; var bill: Bill? = null
    }
    class Bill(val id: String, val user: User, val amount: Double, val description: String, val order: Order?, val purchase: Purchase?) {
        var state = "due"
    }
    class Purchase(val id: Int, val user: User, val pkg: JsonObject) { var status = 0 }
    class Mail(val to: String, val subject: String, val link: String)
    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: String, val token: String?) {
        val json: JsonObject get() = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
    }
    private class Res(val code: Int, val body: ByteArray, val type: String)

    companion object {
        fun start(port: Int = 8089): BackendStub = BackendStub(port).start()
        @JvmStatic fun main(args: Array<String>) { start(args.firstOrNull()?.toInt() ?: 8089) }
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }

    private val gson = Gson()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val zone = ZoneId.of(data.s("timezone"))
    /** Time source of every date-dependent answer (menu date, cut-off, delivery steps); tests may replace it. */
    var clock: Clock = Clock.system(zone)
    var announcement: String = data.s("announcement") ?: ""
    /** The version check's data (latest_version, min_version); tests may change it. */
    val version: JsonObject get() = data.obj("version")!!
    val users: MutableList<User> = gson.fromJson(data["users"], Array<User>::class.java).toMutableList()
    val orders = mutableListOf<Order>()
    val bills = LinkedHashMap<String, Bill>()
    val purchases = mutableListOf<Purchase>()
    val mails = mutableListOf<Mail>()
    val suggestions = mutableListOf<String>()
    val votes = HashMap<String, Int>()
    /** Paths (without the leading slash) that answer 500, as a failing server does; tests may fill it. */
    val down = mutableSetOf<String>()
    private val tokens = HashMap<String, User>()
    private val codes = HashMap<String, Pair<String, User>>() // one-time code -> (purpose, user)
    private val smsCodes = HashMap<String, Int>()
    private var seq = 5000
    private val menu = data.obj("menu")!!
    private val templates = menu.arr("order_templates")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port/"

    init {
        users.forEach { u -> u.credit_history.forEach { it.id = ++seq } }
        data.arr("vote_locations").forEach { g -> g.arr("list").forEach { votes[it.s("id")!!] = it.i("votes") } }
        data.arr("locations").forEach { g -> g.arr("list").forEach { it.addProperty("area", g.s("area")) } }
        server.createContext("/") { handle(it) }
    }

    fun start(): BackendStub { server.start(); return this }
    fun stop() = server.stop(0)

    /** Marks a due bill paid (an order becomes paid, a credit purchase adds its credits); false if no due bill has that id. */
    @Synchronized fun markBillPaid(billId: String): Boolean {
        val b = bills[billId]?.takeIf { it.state == "due" } ?: return false
        b.state = "paid"
        b.order?.let { it.paidBy = 1; it.confirmed = true }
        b.purchase?.let { p ->
            p.status = 1
            val u = p.user
            if (balance(u) == 0) u.balance = 0
            u.balance += p.pkg.i("value")
            val exp = today().plusDays(p.pkg.i("valid_days").toLong())
            if (u.expiry.isEmpty() || LocalDate.parse(u.expiry) < exp) u.expiry = exp.toString()
            addTx(u, 1, p.pkg.i("value"), p.pkg.s("name"))
        }
        return true
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val res = try {
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                kv[0] to URLDecoder.decode((kv.getOrNull(1) ?: "").replace("+", "%2B"), "UTF-8") // a raw "+" (in an email) stays "+"
            }
            val req = Req(ex.requestMethod, ex.requestURI.path.trim('/'), q, ex.requestBody.readBytes().toString(Charsets.UTF_8),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            synchronized(this) { if (req.path in down) fail(500, "Service unavailable.") else route(req) }
        } catch (e: Exception) {
            json(500, mapOf("message" to "Server error: $e"))
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        ex.responseBody.use { it.write(res.body) }
    }

    private val routes: List<Pair<String, (Req, List<String>) -> Res>> = listOf(
        "GET details" to { _, _ -> json(200, data["details"]) },
        "GET dialog" to { _, _ -> json(200, mapOf("message" to announcement)) },
        "GET locations" to { _, _ -> json(200, locations(false)) },
        "GET locations/vote" to { _, _ -> json(200, locations(true)) },
        "GET faqs" to { r, _ -> faqs(r) },
        "GET credit/balance" to { r, _ -> auth(r)?.let { json(200, mapOf("balance" to balance(it).toString(), "expiry" to it.expiry)) } ?: unauth() },
        "GET credit/history" to { r, _ -> creditHistory(r) },
        "GET credit/packages" to { _, _ -> json(200, mapOf("credit_package" to data["credit_packages"])) },
        "POST credit/packages/purchase" to { r, _ -> purchase(r) },
        "POST credit/packages/payment" to { r, _ -> purchasePayment(r) },
        "POST orders/create" to { r, _ -> createOrder(r) },
        "POST orders/validate" to { r, _ -> validateOrder(r) },
        "POST orders/delete" to { r, _ -> deleteOrder(r) },
        "GET orders/history" to { r, _ -> orderList(r, false) },
        "GET orders/active" to { r, _ -> orderList(r, true) },
        "POST orders/promo/validate" to { r, _ -> promo(r, true) },
        "POST orders/promo/delete" to { r, _ -> promo(r, false) },
        "POST orders/payment/online" to { r, _ -> payOnline(r) },
        "POST orders/payment/credit" to { r, _ -> payCredit(r) },
        "POST user/email-exists" to { r, _ -> json(200, mapOf("success" to true, "is_exist" to (byEmail(r.json.s("email")) != null))) },
        "POST user/login" to { r, _ -> login(r) },
        "POST user/register" to { r, _ -> register(r) },
        "POST user/email-verification/resend" to { r, _ -> resend(r) },
        "GET user/password/forgot" to { r, _ -> forgot(r) },
        "POST user/login/facebook" to { r, _ -> facebook(r) },
        "GET user/profile" to { r, _ -> auth(r)?.let { u -> r.query["player_id"]?.takeIf { it.isNotEmpty() }?.let { u.player_id = it }; json(200, profile(u)) } ?: unauth() },
        "POST user/profile/edit" to { r, _ -> editProfile(r) },
        "POST user/mobile/verify" to { r, _ -> mobileVerify(r) },
        "POST user/mobile/verify/submit" to { r, _ -> mobileVerifySubmit(r) },
        "GET user/login/apple" to { _, _ -> json(200, mapOf("url" to base + "apple-login/success")) },
        "GET apple-login/success" to { _, _ -> appleResult() },
        "POST user/login/apple/complete" to { r, _ -> appleComplete(r) },
        "DELETE user/delete" to { r, _ -> deleteAccount(r) },
        "POST vote/submit" to { r, _ -> vote(r) },
        "POST vote/suggestion" to { r, _ -> suggest(r) },
        "GET version/check/*" to { _, a -> checkVersion(a[0]) },
        "GET menu/*" to { _, a -> menu(a[0]) },
        "GET delivery-fee/*" to { _, a -> fee(a[0], false) },
        "GET delivery-fee/*/custom" to { _, a -> fee(a[0], true) },
        "GET orders/*/status" to { _, a -> order(a[0])?.let { json(200, mapOf("status" to status(it))) } ?: fail(404, "Order not found.") },
        "GET orders/*/confirm" to { r, a -> confirm(r, a[0]) },
        "GET bills/*" to { _, a -> billPage(a[0]) },
        "GET bills/*/status" to { _, a -> bills[a[0]]?.let { if (it.state == "paid") json(200, mapOf("status" to "paid")) else fail(402, "Bill ${it.id} is not paid.") } ?: fail(404, "Bill not found.") },
        "GET bills/*/completed" to { r, a -> billCompleted(r, a[0]) },
        "POST bills/*/pay" to { _, a -> if (markBillPaid(a[0])) json(200, mapOf("message" to "Bill ${a[0]} paid.")) else fail(409, "No due bill ${a[0]}.") },
        "GET images/*" to { _, a -> image(a[0].removeSuffix(".png")) },
        "GET share/*" to { _, a -> sharePage(a[0]) },
        "GET user/verify/*" to { _, a -> verifyEmail(a[0]) },
        "GET user/password/reset/*" to { _, a -> resetPage(a[0], null) },
        "POST user/password/reset/*" to { r, a -> resetPage(a[0], r) }
    )

    private fun route(r: Req): Res {
        val segs = r.path.split('/')
        for ((pattern, handler) in routes) {
            val (method, path) = pattern.split(' ')
            val ps = path.split('/')
            if (method != r.method || ps.size != segs.size) continue
            if (ps.indices.all { ps[it] == segs[it] || (ps[it] == "*" && segs[it].isNotEmpty()) })
                return handler(r, ps.indices.filter { ps[it] == "*" }.map { URLDecoder.decode(segs[it], "UTF-8") })
        }
        return fail(404, "Not found.")
    }

    private fun json(code: Int, v: Any?) = Res(code, gson.toJson(v).toByteArray(), "application/json; charset=utf-8")
    /** ErrorResponse shape {message, error} (orders, payments, account deletion). */
    private fun fail(code: Int, msg: String) = json(code, mapOf("message" to msg, "error" to msg))
    /** Response shape (accounts): message, or field errors in error.email / error.mobile_number. */
    private fun bad(code: Int, msg: String?, field: String? = null) =
        json(code, mapOf("success" to false, "message" to msg.takeIf { field == null }, "error" to field?.let { mapOf(it to listOf(msg)) }))
    private fun unauth() = bad(401, "Unauthenticated.")
    private fun page(title: String, body: String, code: Int = 200) = Res(code,
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body><h2>$title</h2>$body</body></html>".toByteArray(),
        "text/html; charset=utf-8")
    private fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun JsonElement.s(k: String): String? = runCatching { asJsonObject[k]?.takeUnless { it.isJsonNull }?.asString }.getOrNull()
    private fun JsonElement.d(k: String): Double = runCatching { asJsonObject[k].asDouble }.getOrDefault(0.0)
    private fun JsonElement.i(k: String): Int = runCatching { asJsonObject[k].asInt }.getOrDefault(0)
    private fun JsonElement.b(k: String): Boolean = runCatching { asJsonObject[k].asBoolean }.getOrDefault(false)
    private fun JsonElement.obj(k: String): JsonObject? = runCatching { asJsonObject[k].asJsonObject }.getOrNull()
    private fun JsonElement.arr(k: String): List<JsonObject> = runCatching { asJsonObject[k].asJsonArray.map { it.asJsonObject } }.getOrDefault(emptyList())
    private fun roundToCents(v: Double) = Math.round(v * 100) / 100.0

    private fun now() = LocalDateTime.now(clock)
    private fun today() = now().toLocalDate()
    private fun cutOff() = LocalTime.parse(menu.s("cut_off_time"))
    /** Today's menu until the cut-off time, then the next day's (pre-order). */
    private fun caterDate(): LocalDate = if (now().toLocalTime() < cutOff()) today() else today().plusDays(1)
    private fun expired(o: Order) = !now().isBefore(LocalDate.parse(o.json.s("cater_date")).atTime(cutOff()))

    // ---- start-up, locations, menu -------------------------------------------------------------

    private fun checkVersion(v: String): Res {
        val ver = data.obj("version")!!
        fun parts(s: String?) = (s ?: "").split('.').map { it.toIntOrNull() ?: 0 }
        val (a, m) = parts(v) to parts(ver.s("min_version"))
        val older = (0 until maxOf(a.size, m.size)).map { (a.getOrNull(it) ?: 0) - (m.getOrNull(it) ?: 0) }.firstOrNull { it != 0 }?.let { it < 0 } ?: false
        return json(200, mapOf("forced_update" to older, "latest_version" to ver.s("latest_version")))
    }

    private fun location(id: String?) = data.arr("locations").flatMap { it.arr("list") }.firstOrNull { it.s("id") == id }
    private fun locView(l: JsonObject) = JsonObject().apply {
        listOf("id", "name", "area", "pickup_location", "delivery_time_start", "delivery_time_end").forEach { addProperty(it, l.s(it)) }
        listOf("delivery_fee", "latitude", "longitude").forEach { addProperty(it, l.d(it)) }
        addProperty("is_door_delivery", l.i("is_door_delivery"))
    }

    private fun locations(vote: Boolean): List<Map<String, Any?>> {
        val nav = data.obj("nav_rows")!!
        val groups = if (vote) data.arr("vote_locations").map { g ->
            mapOf("area" to g.s("area"), "list" to g.arr("list").map { mapOf("id" to it.s("id"), "name" to it.s("name"), "area" to g.s("area"), "pickup_location" to it.s("name")) })
        } else data.arr("locations").map { g -> mapOf("area" to g.s("area"), "list" to g.arr("list").map { locView(it) }) }
        val row = nav.s(if (vote) "suggest_location_title" else "vote_title")
        return groups + mapOf("area" to nav.s("area"), "list" to listOf(mapOf("id" to "0", "name" to row, "area" to nav.s("area"), "pickup_location" to row)))
    }

    private fun dishes() = menu.arr("dishes")
    private fun specials() = menu.arr("daily_specials")

    private fun menu(locationId: String): Res {
        location(locationId) ?: return fail(404, "We do not deliver to this location yet.")
        return json(200, mapOf(
            "cater_date" to caterDate().toString(), "cut_off_time" to menu.s("cut_off_time"),
            "menu" to dishes().map { mapOf("id" to it.s("id"), "dish_name" to it.s("dish_name"), "name" to it.s("dish_name"), "template_type" to it.s("template_type"), "image_url" to "${base}images/${it.s("id")}.png") },
            "daily_special_menu" to specials().map { mapOf("id" to it.s("id"), "name" to it.s("name"), "dish_name" to it.s("name"), "price" to it.d("price"), "template_type" to "special", "image_url" to "${base}images/${it.s("id")}.png") },
            "order_templates" to templates))
    }

    private fun fee(locationId: String, custom: Boolean): Res {
        val l = location(locationId) ?: return fail(404, "Location not found.")
        if (custom && l.i("is_door_delivery") != 1) return fail(422, "Door delivery is not available at ${l.s("name")}.")
        return json(200, mapOf("id" to l.s("id"), "delivery_fee" to roundToCents(l.d("delivery_fee") + if (custom) l.d("door_fee") else 0.0)))
    }

    private val images = HashMap<String, ByteArray>()
    private fun image(id: String): Res {
        val hex = (dishes() + specials()).firstOrNull { it.s("id") == id }?.s("color") ?: return fail(404, "Image not found.")
        val bytes = images.getOrPut(id) {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color.decode(hex); fillRect(0, 0, 64, 64); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
        return Res(200, bytes, "image/png")
    }

    private fun faqs(r: Req): Res = page("Zhapfan FAQ", (if (r.query.containsKey("credit")) """
        <h3>Credits</h3><p>1 credit is worth RM 1. Buy a credit package in the app and pay with online banking;
        the credits are added once the bank confirms the payment.</p><p>Each package is valid for the number of days shown;
        buying another package extends the expiry date of your whole balance.</p>""" else "") + """
        <h3>Ordering</h3><p>Pick your building, choose dishes for each plate and check out before the daily cut-off time
        (${menu.s("cut_off_time")}). Orders placed after the cut-off are for the next day's menu.</p>
        <h3>Delivery</h3><p>Lunch is delivered to the pick-up point of your building within the delivery window shown.
        Door delivery to your own address costs an extra fee where it is offered.</p>
        <h3>Payment</h3><p>Pay with credits or online banking (FPX). Orders not paid by the cut-off time expire.</p>""")

    // ---- accounts --------------------------------------------------------------------------------

    private fun auth(r: Req): User? = r.token?.let { tokens[it] }?.takeIf { !it.deleted }
    private fun byEmail(email: String?) = users.firstOrNull { !it.deleted && email != null && it.email.equals(email.trim(), true) }
    private fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u }
    private fun lastOrderDate(u: User) = orders.filter { it.user == u && it.paidBy != 0 }.maxByOrNull { it.id }?.created?.format(DATE_TIME)
    private fun profile(u: User) = mapOf("id" to u.id.toString(), "email" to u.email, "first_name" to u.first_name, "last_name" to u.last_name,
        "mobile_number" to u.mobile_number, "is_email_verified" to u.is_email_verified, "player_id" to u.player_id,
        "facebook_uid" to u.facebook_uid, "apple_sub_id" to u.apple_sub_id, "last_order_date" to lastOrderDate(u))
    private fun signedIn(u: User) = json(200, mapOf("success" to true, "token" to newToken(u), "profile" to profile(u)))
    private fun mail(u: User, purpose: String, subject: String, path: String) {
        val code = UUID.randomUUID().toString().replace("-", "").take(16)
        codes[code] = purpose to u
        mails += Mail(u.email ?: "", subject, "$base$path/$code")
    }
    private val emailRx = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val mobileRx = Regex("^60\\d{8,10}$")
    /** Checks the fields a user body sets; returns the error answer or null. */
    private fun checkUser(u: User?, b: JsonObject, needPassword: Boolean): Res? {
        val email = b.s("email")?.trim(); val mobile = b.s("mobile_number"); val pw = b.s("password")
        if ((email == null && u == null) || (email != null && !emailRx.matches(email))) return bad(422, "Please enter a valid email address.", "email")
        byEmail(email)?.takeIf { it != u }?.let { return bad(422, "The email has already been taken.", "email") }
        if (!mobile.isNullOrEmpty() && !mobileRx.matches(mobile)) return bad(422, "Please enter a valid Malaysian mobile number.", "mobile_number")
        if (!mobile.isNullOrEmpty() && users.any { !it.deleted && it != u && it.mobile_number == mobile }) return bad(422, "The mobile number has already been taken.", "mobile_number")
        if ((needPassword || !pw.isNullOrEmpty()) && (pw == null || pw.length !in 8..20)) return bad(422, "The password must be 8 to 20 characters.")
        return null
    }

    private fun login(r: Req): Res {
        val b = r.json
        val u = byEmail(b.s("email"))?.takeIf { it.password != null && it.password == b.s("password") }
            ?: return bad(401, "The email or password is incorrect.")
        if (u.is_email_verified != 1) return json(403, mapOf("success" to false, "verify_message" to "Please verify your email address ${u.email} before logging in."))
        b.s("player_id")?.takeIf { it.isNotEmpty() }?.let { u.player_id = it }
        return signedIn(u)
    }

    private fun register(r: Req): Res {
        val b = r.json
        checkUser(null, b, true)?.let { return it }
        if (b.s("first_name").isNullOrBlank() || b.s("last_name").isNullOrBlank()) return bad(422, "Please enter your first and last name.")
        val u = User(id = (users.maxOfOrNull { it.id } ?: 0) + 1, email = b.s("email")!!.trim(), password = b.s("password"), first_name = b.s("first_name"),
            last_name = b.s("last_name"), mobile_number = b.s("mobile_number"), player_id = b.s("player_id"))
        users += u
        mail(u, "verify", "Verify your Zhapfan account", "user/verify")
        return json(200, mapOf("success" to true, "message" to "We have sent a verification link to ${u.email}. Please verify your email before logging in."))
    }

    private fun resend(r: Req): Res {
        val u = byEmail(r.json.s("email")) ?: return bad(404, "We could not find an account with that email.")
        if (u.is_email_verified == 1) return bad(422, "This email address is already verified.")
        mail(u, "verify", "Verify your Zhapfan account", "user/verify")
        return json(200, mapOf("success" to true, "message" to "Verification email sent."))
    }

    private fun verifyEmail(code: String): Res {
        val u = codes[code]?.takeIf { it.first == "verify" }?.second ?: return page("Link expired", "<p>This verification link is not valid any more.</p>", 404)
        codes.remove(code); u.is_email_verified = 1
        return page("Email verified", "<p>Thank you, ${esc(u.email)} is verified. You can log in to Zhapfan now.</p>")
    }

    private fun forgot(r: Req): Res {
        byEmail(r.query["email"])?.let { mail(it, "reset", "Reset your Zhapfan password", "user/password/reset") }
        return json(200, mapOf("success" to true, "message" to "If an account exists for this email, a reset link has been sent."))
    }

    private fun resetPage(code: String, post: Req?): Res {
        val u = codes[code]?.takeIf { it.first == "reset" }?.second ?: return page("Link expired", "<p>This reset link is not valid any more.</p>", 404)
        val pw = post?.body?.split("&")?.map { it.split("=", limit = 2) }?.firstOrNull { it[0] == "password" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        if (pw != null && pw.length in 8..20) { u.password = pw; codes.remove(code); return page("Password changed", "<p>You can log in with your new password now.</p>") }
        return page("Reset password", (if (pw != null) "<p>The password must be 8 to 20 characters.</p>" else "") +
            "<form method=\"post\"><input type=\"password\" name=\"password\" placeholder=\"New password\"><button type=\"submit\">Save</button></form>")
    }

    private fun facebook(r: Req): Res {
        val b = r.json
        val uid = b.s("facebook_uid")
        if (uid.isNullOrEmpty() || b.s("facebook_access_token").isNullOrEmpty()) return bad(422, "Facebook login failed. Please try again.")
        val u = users.firstOrNull { !it.deleted && it.facebook_uid == uid }
            ?: User(id = (users.maxOfOrNull { it.id } ?: 0) + 1, facebook_uid = uid, is_email_verified = 1).also { users += it }
        b.s("player_id")?.takeIf { it.isNotEmpty() }?.let { u.player_id = it }
        return signedIn(u)
    }

    private fun editProfile(r: Req): Res {
        val u = auth(r) ?: return unauth()
        val b = r.json
        checkUser(u, b, false)?.let { return it }
        b.s("first_name")?.let { u.first_name = it }; b.s("last_name")?.let { u.last_name = it }
        b.s("mobile_number")?.let { u.mobile_number = it }; b.s("email")?.let { u.email = it.trim() }
        b.s("password")?.takeIf { it.isNotEmpty() }?.let { u.password = it }
        b.s("player_id")?.takeIf { it.isNotEmpty() }?.let { u.player_id = it }
        return json(200, mapOf("success" to true, "message" to "Profile updated.", "profile" to profile(u)))
    }

    private fun mobileVerify(r: Req): Res {
        val mobile = r.json.s("mobile_number")
        if (mobile == null || !mobileRx.matches(mobile)) return bad(422, "Please enter a valid Malaysian mobile number.", "mobile_number")
        if (users.any { !it.deleted && it.mobile_number == mobile && !it.email.equals(r.json.s("email"), true) }) return bad(422, "The mobile number has already been taken.", "mobile_number")
        val code = (1000..9999).random()
        smsCodes[mobile] = code
        mails += Mail(mobile, "Zhapfan verification code", code.toString())
        return json(200, mapOf("success" to true, "message" to "OK"))
    }

    private fun mobileVerifySubmit(r: Req): Res {
        val b = r.json
        val mobile = b.s("mobile_number")
        if (mobile == null || smsCodes[mobile] != b.i("verify_code")) return bad(422, "The verification code is incorrect.")
        smsCodes.remove(mobile)
        return json(200, mapOf("success" to true, "message" to "OK"))
    }

    /** The page the Apple sign-in flow ends on: signs in the stand-in Apple identity from data.json. */
    private fun appleResult(): Res {
        val id = data.obj("apple_identity")!!
        val u = users.firstOrNull { !it.deleted && it.apple_sub_id == id.s("apple_sub_id") }
            ?: User(id = (users.maxOfOrNull { it.id } ?: 0) + 1, email = id.s("email"), first_name = id.s("first_name"), last_name = id.s("last_name"),
                apple_sub_id = id.s("apple_sub_id"), is_email_verified = 1).also { users += it }
        val result = mapOf("token" to newToken(u), "registration_complete" to registered(u),
            "profile" to mapOf("first_name" to (u.first_name ?: ""), "last_name" to (u.last_name ?: ""), "apple_sub_id" to u.apple_sub_id, "mobile_number" to (u.mobile_number ?: "")))
        return page("Signed in with Apple", "<pre>${gson.toJson(result)}</pre>")
    }
    private fun registered(u: User) = !u.first_name.isNullOrBlank() && !u.last_name.isNullOrBlank() && !u.mobile_number.isNullOrBlank()

    private fun appleComplete(r: Req): Res {
        val b = r.json
        val u = users.firstOrNull { !it.deleted && it.apple_sub_id != null && it.apple_sub_id == b.s("apple_sub_id") }
            ?: return json(404, mapOf("success" to false, "message" to "Apple ID not signed in."))
        fun given(k: String) = b.s(k)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val mobile = given("mobile_number")
        if (mobile != null && (!mobileRx.matches(mobile) || users.any { !it.deleted && it != u && it.mobile_number == mobile }))
            return bad(422, "Please enter a valid mobile number that is not in use.", "mobile_number")
        given("first_name")?.let { u.first_name = it }; given("last_name")?.let { u.last_name = it }; mobile?.let { u.mobile_number = it }
        return json(200, mapOf("success" to true, "registration_complete" to registered(u), "profile" to profile(u)))
    }

    private fun deleteAccount(r: Req): Res {
        val u = auth(r) ?: return fail(401, "Unauthenticated.")
        u.deleted = true
        tokens.values.removeAll { it == u }
        return json(200, mapOf("success" to true, "message" to "Your account has been deleted."))
    }

    // ---- voting ----------------------------------------------------------------------------------

    private fun vote(r: Req): Res {
        val id = r.json.s("location_id")
        if (id == null || !votes.containsKey(id)) return bad(422, "Please choose a building to vote for.")
        votes[id] = votes[id]!! + 1
        return json(200, mapOf("success" to true, "message" to "success"))
    }

    private fun suggest(r: Req): Res {
        val name = r.json.s("location_id")?.trim()
        if (name.isNullOrEmpty()) return bad(422, "Please enter the name of your building.")
        suggestions += name
        return json(200, mapOf("success" to true, "message" to "success"))
    }

    // ---- credits ---------------------------------------------------------------------------------

    private fun balance(u: User) = if (u.expiry.isNotEmpty() && LocalDate.parse(u.expiry) < today()) 0 else u.balance
    private fun addTx(u: User, type: Int, credit: Int, remark: String?) { u.credit_history += Tx(++seq, type, credit, remark, now().format(DATE_TIME)) }

    private fun creditHistory(r: Req): Res {
        val u = auth(r) ?: return unauth()
        val types = data.obj("transaction_types")!!
        val fmt = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
        return json(200, u.credit_history.sortedByDescending { it.at }.groupBy { LocalDateTime.parse(it.at, DATE_TIME).format(fmt) }.map { (date, txs) ->
            mapOf("date" to date, "data" to txs.map { mapOf("id" to it.id, "user_id" to u.id, "credit_transaction_type_id" to it.type, "credit" to it.credit,
                "remark" to it.remark, "created_at" to it.at, "updated_at" to it.at, "credit_transaction_type" to mapOf("id" to it.type, "type" to types.s(it.type.toString()))) })
        })
    }

    private fun purchase(r: Req): Res {
        val u = auth(r) ?: return json(401, mapOf("title" to "Please log in", "message" to "Log in to buy credits."))
        val pkg = data.arr("credit_packages").firstOrNull { it.s("id") == r.json.s("package_id") && it.i("is_available") == 1 }
            ?: return json(422, mapOf("title" to "Package unavailable", "message" to "This credit package is no longer available."))
        val p = Purchase(++seq, u, pkg).also { purchases += it }
        return json(200, mapOf("id" to p.id, "credit_package_id" to pkg.s("id"), "status" to p.status, "user_id" to u.id))
    }

    private fun purchasePayment(r: Req): Res {
        val u = auth(r) ?: return json(401, mapOf("title" to "Please log in", "message" to "Log in to buy credits."))
        val p = purchases.firstOrNull { it.id.toString() == r.json.s("purchase_credit_id") && it.user == u && it.status == 0 }
            ?: return json(422, mapOf("title" to "Purchase not found", "message" to "Please choose a credit package again."))
        val price = p.pkg.s("promo_price")?.takeIf { it != "0.00" } ?: p.pkg.s("normal_price")
        return billJson(billFor(u, price!!.toDouble(), "${p.pkg.s("name")} (${p.pkg.i("value")} credits)", null, p))
    }

    private fun billFor(u: User, amount: Double, description: String, order: Order?, purchase: Purchase?) =
        Bill(UUID.randomUUID().toString().replace("-", "").take(8), u, amount, description, order, purchase).also { bills[it.id] = it }
    private fun billJson(b: Bill) = json(200, mapOf("billplz_url" to "${base}bills/${b.id}", "billplz_bill_id" to b.id))

    private fun billPage(id: String): Res {
        val b = bills[id] ?: return page("Bill not found", "<p>No bill $id.</p>", 404)
        val state = mapOf("due" to "Awaiting payment", "paid" to "Paid", "cancelled" to "Cancelled")[b.state]
        return page("Zhapfan payment", "<p>Bill ${b.id}: ${esc(b.description)}</p><p>Amount: RM %.2f</p><p>Status: $state</p>".format(b.amount) +
            (if (b.state == "due") "<p>Complete the payment with your bank; this bill is marked paid once the bank confirms it.</p><p><a href=\"${b.id}/completed?cancel=1\">Cancel payment</a></p>" else "") +
            "<p><a href=\"${b.id}/completed\">Back to Zhapfan</a></p>")
    }

    private fun billCompleted(r: Req, id: String): Res {
        val b = bills[id] ?: return page("Bill not found", "<p>No bill $id.</p>", 404)
        if (r.query.containsKey("cancel") && b.state == "due") b.state = "cancelled"
        return page("Payment ${if (b.state == "paid") "completed" else "not completed"}", "<p>You can return to the app.</p>")
    }

    // ---- orders ----------------------------------------------------------------------------------

    private fun order(id: String?) = orders.firstOrNull { it.id.toString() == id && !it.deleted }
    private fun userOrder(u: User, b: JsonObject) = order(b.s("order_id"))?.takeIf { it.user == u }

    private fun status(o: Order): Int {
        if (o.paidBy == 0) return when (o.bill?.state) { "due" -> 1001; "cancelled" -> 1002; else -> 2000 }
        val day = LocalDate.parse(o.json.s("cater_date"))
        val b = o.json.obj("building")!!
        return when {
            now().isBefore(day.atTime(LocalTime.parse(b.s("delivery_time_start")))) -> 2001
            now().isBefore(day.atTime(LocalTime.parse(b.s("delivery_time_end")))) -> 2002
            else -> 2003
        }
    }

    private fun view(o: Order): JsonObject = o.json.deepCopy().apply {
        val st = status(o)
        addProperty("status", st); addProperty("is_delivered", if (st == 2003) 1 else 0); addProperty("payment_type", o.paidBy)
        remove("delivery")
        if (st >= 2002) location(o.json.s("building_id"))?.obj("courier")?.let { c ->
            add("delivery", gson.toJsonTree(mapOf("status" to if (st == 2003) "Delivered" else "On the way", "sender_name" to c.s("name"), "sender_contact" to c.s("contact"))))
        }
    }

    private fun platePrice(types: List<String>, rice: Int): Double {
        val pattern = types.sorted().joinToString("")
        val t = templates.firstOrNull { t -> t.arr("template").flatMap { tt -> List(tt.i("quantity")) { tt.s("template_type_id") ?: "" } }.sorted().joinToString("") == pattern }
        val alaCarte = { ty: String -> templates.flatMap { it.arr("template") }.firstOrNull { it.s("template_type_id") == ty }?.d("ala_carte_price") ?: 0.0 }
        return (t?.d("price") ?: types.sumOf(alaCarte)) + if (rice >= 4) menu.d("rice_surcharge") else 0.0
    }

    private fun discount(promo: JsonObject?, subtotal: Double, fee: Double): Double = when (promo?.s("kind")) {
        "percent" -> min(subtotal * promo.d("value") / 100, promo.d("max"))
        "fixed" -> min(promo.d("value"), subtotal)
        "delivery" -> fee
        else -> 0.0
    }

    /** Prices the cart body against the menu and writes it into [o] (new or stored); returns an error text or null. */
    private fun build(o: Order, body: JsonObject, promo: JsonObject?): String? {
        val loc = location(body.s("building_id") ?: o.json.s("building_id")) ?: return "Please choose a delivery location."
        val known = (o.json.arr("plates") + o.json.arr("daily_specials")).mapNotNull { it.s("id") }.toSet()
        fun itemId(it: JsonObject) = it.s("id")?.takeIf { id -> id in known } ?: (++seq).toString()
        val plates = JsonArray(); val specials = JsonArray()
        var subtotal = 0.0; var count = 0
        for (p in body.arr("plates").filter { !it.b("is_delete") }) {
            val ds = p.arr("dishes")
            if (ds.isEmpty()) return "A plate has no dishes."
            val types = ds.map { d -> dishes().firstOrNull { it.s("id") == d.s("id") }?.s("template_type") ?: return "Sorry, ${d.s("dish_name") ?: "a dish"} is no longer on the menu." }
            val price = roundToCents(platePrice(types, p.i("rice_size")))
            plates.add(p.deepCopy().apply { addProperty("id", itemId(p)); addProperty("price_total", price); add("dishes_id", gson.toJsonTree(ds.map { it.s("id")!!.toInt() })) })
            subtotal += price; count++
        }
        for (s in body.arr("daily_specials").filter { !it.b("is_delete") }) {
            val menuId = s.s("daily_special_id") ?: s.s("id")
            val m = specials().firstOrNull { it.s("id") == menuId } ?: return "Sorry, ${s.s("name") ?: "a daily special"} is no longer on the menu."
            val n = s.s("plate_code")?.split(",")?.size ?: s.arr("plate_codes").size.coerceAtLeast(1)
            specials.add(s.deepCopy().apply { addProperty("id", itemId(s)); addProperty("daily_special_id", menuId); addProperty("price", m.d("price")) })
            subtotal += m.d("price") * n; count += n
        }
        val limit = data.obj("details")!!.i("plate_limit")
        if (count > limit) return "We currently support a maximum of $limit plates per order."
        val address = body.s("address")?.takeIf { it.isNotEmpty() } ?: body.s("unit_no") ?: ""
        val fee = loc.d("delivery_fee") + if (address.isNotEmpty()) loc.d("door_fee") else 0.0
        val usedPromo = promo?.takeIf { subtotal >= it.d("min_spend") }
        val off = roundToCents(discount(usedPromo, subtotal, fee))
        val processing = data.obj("details")!!.d("processing_fee")
        val amount = roundToCents(subtotal + fee + processing - off)
        o.promo = usedPromo
        o.json = body.deepCopy().apply {
            listOf("status", "payment_type", "is_delivered", "delivery", "promo_code").forEach { remove(it) }
            addProperty("order_id", o.id.toString())
            addProperty("order_number", "ZF" + o.created.format(DateTimeFormatter.ofPattern("yyMMdd")) + "-" + o.id)
            addProperty("share_code", "${base.replace("http:", "https:")}share/${o.shareCode}") // a web link: the app shows it without its 8-character "https://"
            add("created_at", gson.toJsonTree(mapOf("date" to o.created.format(DATE_TIME) + ".000000", "timezone_type" to 3, "timezone" to zone.id)))
            addProperty("cater_date", o.json.s("cater_date") ?: caterDate().toString())
            addProperty("building_id", loc.s("id")); add("building", locView(loc))
            add("plates", plates); add("daily_specials", specials)
            addProperty("unit_no", address); addProperty("address", address)
            addProperty("delivery_fee", roundToCents(fee)); addProperty("processing_fee", processing); addProperty("order_discount", off)
            addProperty("order_total", roundToCents(subtotal)); addProperty("order_total_amount", amount); addProperty("order_total_credit", ceil(amount))
            addProperty("is_update_required", false)
            usedPromo?.let { p -> addProperty("promo_code", body.s("promo_code")?.takeIf { it.equals(p.s("code"), true) } ?: p.s("code")) }
        }
        return null
    }

    private fun createOrder(r: Req): Res {
        val u = auth(r) ?: return fail(401, "Please log in to place an order.")
        val body = r.json
        if (body.s("cater_date") != caterDate().toString()) return fail(422, "The menu has changed since you opened it. Please refresh and try again.")
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val o = Order(++seq, u, now(), code)
        o.json.addProperty("cater_date", caterDate().toString())
        build(o, body, null)?.let { return fail(422, it) }
        orders += o
        return json(200, view(o))
    }

    private fun openOrder(r: Req): Pair<Order?, Res?> {
        val u = auth(r) ?: return null to fail(401, "Please log in.")
        val o = userOrder(u, r.json) ?: return null to fail(404, "Order not found.")
        if (o.paidBy != 0) return null to fail(422, "This order has already been paid.")
        if (expired(o)) return null to fail(422, "Sorry, this order has expired as the cut-off time has passed.")
        return o to null
    }

    private fun validateOrder(r: Req): Res {
        val (o, err) = openOrder(r); o ?: return err!!
        build(o, r.json, o.promo)?.let { return json(200, mapOf("error" to it, "data" to view(o))) }
        return json(200, view(o))
    }

    private fun promo(r: Req, apply: Boolean): Res {
        val (o, err) = openOrder(r); o ?: return err!!
        val body = r.json
        if (!apply) { build(o, body, null)?.let { return fail(422, it) }; return json(200, view(o)) }
        val code = body.s("promo_code")?.trim()?.lowercase()
        val p = data.arr("promo_codes").firstOrNull { it.s("code") == code } ?: return fail(422, "The promo code is invalid.")
        if (LocalDate.parse(p.s("expiry")) < today()) return fail(422, "This promo code has expired.")
        val backup = o.json.deepCopy() to o.promo
        build(o, body, p)?.let { return fail(422, it) }
        if (o.promo == null) {
            o.json = backup.first; o.promo = backup.second
            return fail(422, "This promo code needs a minimum spend of RM %.2f.".format(p.d("min_spend")))
        }
        return json(200, mapOf("success" to true, "message" to "Promo code applied. You save RM %.2f.".format(o.json.d("order_discount")), "data" to view(o)))
    }

    private fun deleteOrder(r: Req): Res {
        val u = auth(r) ?: return fail(401, "Please log in.")
        val o = userOrder(u, r.json) ?: return fail(404, "Order not found.")
        if (o.paidBy != 0) return fail(422, "A paid order cannot be removed.")
        o.deleted = true
        o.bill?.takeIf { it.state == "due" }?.state = "cancelled"
        return json(200, mapOf("message" to "Order removed."))
    }

    private fun confirm(r: Req, id: String): Res {
        val u = auth(r) ?: return fail(401, "Please log in.")
        val o = order(id)?.takeIf { it.user == u } ?: return fail(404, "Order not found.")
        o.confirmed = r.query["confirm"] == "true" || o.paidBy != 0
        return json(200, mapOf("message" to if (o.confirmed) "Order confirmed." else "Order not confirmed."))
    }

    private fun payOnline(r: Req): Res {
        val (o, err) = openOrder(r); o ?: return err!!
        o.bill?.takeIf { it.state == "due" }?.state = "cancelled"
        o.confirmed = true
        o.bill = billFor(o.user, o.json.d("order_total_amount"), "Lunch order ${o.json.s("order_number")}", o, null)
        return billJson(o.bill!!)
    }

    private fun payCredit(r: Req): Res {
        val (o, err) = openOrder(r); o ?: return err!!
        val need = o.json.d("order_total_credit").toInt()
        val have = balance(o.user)
        if (have < need) return fail(422, "Not enough credits: this order needs $need credits and your balance is $have.")
        o.user.balance = have - need
        addTx(o.user, 2, need, "Order ${o.json.s("order_number")}")
        o.bill?.takeIf { it.state == "due" }?.state = "cancelled"
        o.paidBy = 2; o.confirmed = true
        return json(200, mapOf("message" to "Paid with credits.", "balance" to o.user.balance.toString()))
    }

    private fun orderList(r: Req, active: Boolean): Res {
        val u = auth(r) ?: return fail(401, "Please log in.")
        val page = (r.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val list = orders.filter { it.user == u && it.confirmed && !it.deleted }
            .filter { if (active) status(it) != 2003 && (it.paidBy != 0 || !expired(it)) else it.paidBy != 0 || expired(it) } // history: paid (the latest one leads the success page), or expired unpaid
            .sortedByDescending { it.id }
        return json(200, list.drop((page - 1) * 10).take(10).map { view(it) })
    }

    private fun sharePage(code: String): Res {
        val o = orders.firstOrNull { it.shareCode == code && !it.deleted } ?: return page("Order not found", "<p>This shared order is no longer available.</p>", 404)
        val lines = o.json.arr("plates").map { p -> "${esc(p.s("plate_code"))}. " + p.arr("dishes").joinToString(", ") { esc(it.s("dish_name")) } } +
            o.json.arr("daily_specials").map { "${esc(it.s("plate_code"))}. ${esc(it.s("name"))}" }
        return page("Zhapfan group order", "<p>${esc(o.user.first_name)}'s lunch order for ${o.json.s("cater_date")} to ${esc(o.json.obj("building")?.s("name"))}.</p><ul>" +
            lines.joinToString("") { "<li>$it</li>" } + "</ul><p>Open the Zhapfan app to add your plate before ${menu.s("cut_off_time")}.</p>")
    }
}
