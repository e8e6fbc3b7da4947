// Stand-in for the app's backend REST server and its release feed: an in-memory server on 127.0.0.1
// answering BackendApi's calls from the requests it got and stubs/backend/backend-data.json.
package com.wellanex.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(dataFile: File = File("stubs/backend/backend-data.json")) : AutoCloseable {
    class Session(val id: String, val username: String, val nodeKey: String, val mode: String) {
        @Volatile var active = true
    }

    private class Account(val id: Long, val username: String, val passwordHash: String) {
        val devices = mutableListOf<JSONObject>()
        val feedback = mutableListOf<JSONObject>()
        val orders = mutableListOf<JSONObject>()
    }

    private companion object {
        val NODE_FIELDS = arrayOf("nodeKey", "displayName", "regionLabel", "default")
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val release = data.getJSONObject("release")
    private val channels = release.getJSONObject("channels")
    private var publishedAt = release.getString("publishedAt")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val sessionList = mutableListOf<Session>()
    private val nextReplies = mutableMapOf<String, Pair<Int, String>>()
    private val seen = mutableListOf<String>()
    private var nextId = 1L
    private var probeCount = 0
    private var probeBytes = 0L
    private var probeNanos = 0L
    private var lastProbeHeaderNanos = 0L
    private var lastProbeAt = 0L

    val baseUrl: String

    val sessions: List<Session> get() = synchronized(this) { sessionList.toList() }

    /** "METHOD /path" of every request received. */
    val requests: List<String> get() = synchronized(this) { seen.toList() }

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)

    /** Makes the next request to [path] answer [status] with [body] (HTML when it starts with "<"). */
    @Synchronized
    fun respondNext(path: String, status: Int, body: String) {
        nextReplies[path] = status to body
    }

    /** Publishes a stable android build; the feed, page and download follow it. */
    @Synchronized
    fun setAndroidRelease(version: String, build: Long) {
        channels.getJSONObject("stable").put("android", json("version" to version, "build" to build))
        publishedAt = now()
    }

    @Synchronized
    fun setOrderStatus(orderId: Long, status: String) {
        val order = accounts.values.flatMap { it.orders }.first { it.getLong("id") == orderId }
        order.put("status", status).put("processedAt", now())
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        seen += "${exchange.requestMethod} $path"
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        nextReplies.remove(path)?.let { (status, text) -> return send(exchange, status, text) }
        val answer = try {
            route(exchange, "${exchange.requestMethod} $path", body) ?: return
        } catch (error: Failure) {
            return send(exchange, error.status, JSONObject().put("message", error.message))
        }
        send(exchange, 200, answer)
    }

    private fun route(exchange: HttpExchange, key: String, body: String): Any? {
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        return when {
            key == "POST /api/public/register" -> register(request)
            key == "POST /api/public/login" -> login(request)
            key == "GET /api/public/app-meta" -> appMeta()
            key == "GET /releases/latest.json" -> feed()
            key == "GET /releases/" -> page()
            key.startsWith("GET /releases/download/") ->
                assets().firstOrNull { it.first == key.removePrefix("GET ") }?.second ?: fail("文件不存在。", 404)
            key.contains(" /api/client/") -> client(exchange, key.replace("/api/client/", ""), request)
            else -> fail("接口不存在。", 404)
        }
    }

    private fun client(exchange: HttpExchange, call: String, request: JSONObject): Any? {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val account = tokens[token] ?: fail("请先登录。", 401)
        return when (call) {
            "GET profile" -> profile(account)
            "GET devices" -> JSONArray(account.devices)
            "GET nodes" -> JSONArray(nodes().map { JSONObject(it, NODE_FIELDS) })
            "POST connect" -> connect(account, request)
            "POST disconnect" -> disconnect(account, request)
            "GET feedback" -> JSONArray(account.feedback)
            "POST feedback" -> addFeedback(account, request)
            "GET orders" -> JSONArray(account.orders)
            "POST orders" -> addOrder(account, request)
            "GET network/metrics" -> metrics()
            "GET network/probe" -> probe(exchange)
            else -> fail("接口不存在。", 404)
        }
    }

    private fun register(request: JSONObject): JSONObject {
        val username = request.optString("username").trim()
        if (username in accounts) fail("用户名已存在。")
        val account = Account(accounts.size + 1L, username, sha256(request.optString("password").toByteArray()))
        accounts[username] = account
        return signIn(account, request)
    }

    private fun login(request: JSONObject): JSONObject {
        val account = accounts[request.optString("username").trim()]
            ?.takeIf { it.passwordHash == sha256(request.optString("password").toByteArray()) }
            ?: fail("用户名或密码错误。")
        return signIn(account, request)
    }

    private fun signIn(account: Account, request: JSONObject): JSONObject {
        recordDevice(account, request)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return json("token" to token, "profile" to profile(account))
    }

    private fun recordDevice(account: Account, request: JSONObject) {
        val fingerprint = request.optString("deviceFingerprint")
        if (account.devices.any { it.getString("deviceFingerprint") == fingerprint }) return
        account.devices += json(
            "deviceFingerprint" to fingerprint,
            "deviceName" to request.optString("deviceName"),
            "platform" to request.optString("platform", "ANDROID")
        )
    }

    private fun profile(account: Account): JSONObject {
        val membership = data.getJSONObject("membership")
        return json(
            "userId" to account.id, "username" to account.username,
            "membershipTier" to membership.getString("tier"), "membershipLabel" to membership.getString("label"),
            "speedMinMbps" to membership.getDouble("speedMinMbps"),
            "speedMaxMbps" to membership.getDouble("speedMaxMbps"),
            "membershipExpiresAt" to null, "status" to "ACTIVE"
        )
    }

    private fun appMeta(): JSONObject {
        val center = json(
            "pageUrl" to "$baseUrl/releases/", "feedUrl" to "$baseUrl/releases/latest.json",
            "channel" to data.getString("releaseChannel")
        )
        return JSONObject(data, arrayOf("brandName", "purchaseContact", "startupPopup", "announcements"))
            .put("releaseCenter", center)
    }

    private fun nodes(): List<JSONObject> = data.getJSONArray("nodes").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun connect(account: Account, request: JSONObject): JSONObject {
        val mode = request.optString("mode")
        val nodeKey = request.optString("nodeKey")
        val node = nodes().firstOrNull {
            if (nodeKey.isEmpty()) it.optBoolean("default") else it.getString("nodeKey") == nodeKey
        } ?: fail("节点不存在。")
        recordDevice(account, request)
        val session = Session(UUID.randomUUID().toString(), account.username, node.getString("nodeKey"), mode)
        sessionList += session
        val transport = node.getJSONObject("transport")
        val obfsType = transport.optString("obfsType").ifEmpty { null }
        // Loopback host, the node's port and TLS settings, secrets derived from the session.
        val profile = json(
            "serverHost" to "127.0.0.1", "serverPort" to transport.getInt("port"),
            "authToken" to sha256("${session.id}:${account.username}".toByteArray()).take(32),
            "sni" to transport.getString("sni"), "insecure" to transport.optBoolean("insecure"),
            "obfsType" to obfsType,
            "obfsPassword" to obfsType?.let { sha256("${session.id}:$it".toByteArray()).take(16) },
            "bandwidthUp" to transport.optString("bandwidthUp").ifEmpty { null },
            "bandwidthDown" to "${data.getJSONObject("membership").getInt("speedMaxMbps")} mbps"
        )
        return json(
            "sessionId" to session.id, "mode" to mode, "nodeKey" to session.nodeKey,
            "nodeName" to node.getString("displayName"), "transportProfile" to profile
        )
    }

    private fun disconnect(account: Account, request: JSONObject): JSONObject {
        val sessionId = request.optString("sessionId")
        val session = sessionList.firstOrNull { it.id == sessionId && it.username == account.username }
            ?: fail("会话不存在。")
        session.active = false
        return json("sessionId" to session.id, "active" to false)
    }

    private fun addFeedback(account: Account, request: JSONObject): JSONObject {
        val title = request.optString("title").trim()
        val content = request.optString("content").trim()
        if (title.isEmpty() || content.isEmpty()) fail("标题和内容不能为空。")
        val now = now()
        val item = json(
            "id" to nextId++, "title" to title, "content" to content, "status" to "OPEN",
            "adminReply" to null, "createdAt" to now, "updatedAt" to now
        )
        account.feedback += item
        return item
    }

    private fun addOrder(account: Account, request: JSONObject): JSONObject {
        val plan = request.optString("plan")
        val price = data.getJSONObject("planPrices").optInt(plan, 0).takeIf { it > 0 } ?: fail("不支持的套餐。")
        val quantity = request.optInt("quantity", 0)
        if (quantity !in 1..12) fail("购买数量需在 1 到 12 之间。")
        val order = json(
            "id" to nextId++, "plan" to plan, "quantity" to quantity,
            "paymentMethod" to request.optString("paymentMethod"), "totalAmount" to "${price * quantity}.00",
            "transactionReference" to request.optString("transactionReference"),
            "customerRemark" to request.optString("customerRemark"), "status" to "PENDING",
            "adminRemark" to null, "createdAt" to now(), "processedAt" to null
        )
        account.orders += order
        return order
    }

    /** Computed from the probe traffic served so far. */
    private fun metrics(): JSONObject {
        if (probeCount == 0) return json("note" to "暂无探测流量，无法测速。")
        val mbps = probeBytes * 8.0 / (probeNanos / 1e9).coerceAtLeast(0.001) / 1e6
        return json(
            "serverToGoogleMbps" to round(mbps * 100.0) / 100.0,
            "serverToGoogleLatencyMs" to (lastProbeHeaderNanos + 999_999) / 1_000_000,
            "sampledAtEpochMs" to lastProbeAt,
            "note" to "根据 $probeCount 次探测（共 $probeBytes 字节）计算。"
        )
    }

    private fun probe(exchange: HttpExchange): Any? {
        val bytes = exchange.requestURI.query.orEmpty().substringAfter("bytes=").substringBefore('&')
            .toIntOrNull()?.takeIf { it in 0..(16 shl 20) } ?: fail("探测字节数无效。")
        val startedAt = System.nanoTime()
        exchange.sendResponseHeaders(200, if (bytes == 0) -1 else bytes.toLong())
        lastProbeHeaderNanos = System.nanoTime() - startedAt
        exchange.responseBody.use { it.write(ByteArray(bytes)) }
        probeCount++
        probeBytes += bytes
        probeNanos += System.nanoTime() - startedAt
        lastProbeAt = System.currentTimeMillis()
        return null
    }

    /** Published packages as (path, bytes, entry); the bytes are generated from the entry. */
    private fun assets() = channels.keys().asSequence().flatMap { channel ->
        val platforms = channels.getJSONObject(channel)
        platforms.keys().asSequence().map { platform ->
            val entry = platforms.getJSONObject(platform)
            val name = "$platform-${entry.getString("version")}"
            val bytes = "$name build ${entry.getLong("build")}\n".repeat(64).toByteArray()
            Triple("/releases/download/$channel/$name", bytes, entry)
        }
    }.toList()

    private fun feed(): JSONObject {
        val published = JSONObject()
        for ((path, bytes, entry) in assets()) {
            val (channel, platform) = path.removePrefix("/releases/download/").substringBefore('-').split('/')
            val platforms = published.optJSONObject(channel) ?: JSONObject().also { published.put(channel, it) }
            platforms.put(platform, JSONObject(entry, arrayOf("version", "build")).put("downloadUrl", baseUrl + path)
                .put("sizeBytes", bytes.size).put("sha256", sha256(bytes)))
        }
        return JSONObject(release, arrayOf("notes")).put("brandName", data.getString("brandName"))
            .put("pageUrl", "$baseUrl/releases/").put("publishedAt", publishedAt).put("channels", published)
    }

    private fun page(): String = "<html><body><h1>${data.getString("brandName")} 下载中心</h1>" +
        assets().joinToString("") { (path) -> "<p><a href=\"$path\">${path.substringAfterLast('/')}</a></p>" } +
        "</body></html>"

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        val type = when {
            body is ByteArray -> "application/octet-stream"
            body is String && body.trimStart().startsWith("<") -> "text/html; charset=utf-8"
            else -> "application/json; charset=utf-8"
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A null value is sent as JSON null, as a server sends an absent field. */
    private fun json(vararg fields: Pair<String, Any?>) =
        JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

    private fun fail(message: String, status: Int = 400): Nothing = throw Failure(status, message)

    private fun now(): String = LocalDateTime.now().withNano(0).toString()

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
