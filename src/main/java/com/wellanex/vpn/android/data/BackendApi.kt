/*
 * Wraps the app's HTTP backend. Each public method builds a request, maps the JSON reply into
 * snapshot types, and uses a fallback value for most missing fields. Requests go through getRaw,
 * post or getAbsoluteJson, and all three end in execute on the shared client. Every call blocks on
 * the network. Authenticated calls take the bearer token that register or login returned. Failures
 * reach callers as IllegalStateException carrying a user-facing message. One speed path times a
 * download from the backend; the other downloads through a loopback SOCKS proxy and reuses a
 * sample the caller passes back in.
 */
package com.wellanex.vpn.android.data

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.math.round
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are appended to baseUrl by plain string concatenation, so a base ending in a slash
 * produces a double slash before the path.
 */
class BackendApi(
    private val baseUrl: String = AppConfig.DEFAULT_API_BASE_URL
) {
    /**
     * Serves every backend call and the release feed, and is the base that tunnelProbeClient
     * copies its settings from.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private val tunnelProbeClient: OkHttpClient by lazy {
        client.newBuilder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", LOCAL_SOCKS5_PORT)))
            .connectTimeout(ACTUAL_ACCESS_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ACTUAL_ACCESS_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Sends the same body fields as login and parses the reply the same way; only the path
     * differs. A reply without "token" or "profile" throws from parseAuthResponse.
     */
    fun register(
        username: String,
        password: String,
        fingerprint: String,
        deviceName: String
    ): Pair<String, ProfileSnapshot> {
        val json = post(
            path = "/api/public/register",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("platform", "ANDROID")
                .put("deviceFingerprint", fingerprint)
                .put("deviceName", deviceName)
        )
        return parseAuthResponse(json)
    }

    fun login(
        username: String,
        password: String,
        fingerprint: String,
        deviceName: String
    ): Pair<String, ProfileSnapshot> {
        val json = post(
            path = "/api/public/login",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("platform", "ANDROID")
                .put("deviceFingerprint", fingerprint)
                .put("deviceName", deviceName)
        )
        return parseAuthResponse(json)
    }

    /**
     * Reads public metadata without a token and fills any absent field with a fixed default, so
     * the UI always has values to show.
     */
    fun appMeta(): AppMetaSnapshot {
        val json = get("/api/public/app-meta")
        // A missing sub-object becomes an empty one, so the optString defaults below apply the
        // same way as for a present object with missing keys.
        val contact = json.optJSONObject("purchaseContact") ?: JSONObject()
        val release = json.optJSONObject("releaseCenter") ?: JSONObject()
        val popup = json.optJSONObject("startupPopup") ?: JSONObject()
        val announcements = json.optJSONArray("announcements") ?: JSONArray()
        return AppMetaSnapshot(
            brandName = json.optString("brandName", "示例品牌"),
            purchaseContact = SupportContactSnapshot(
                qq = contact.optString("qq", "10000000"),
                qqGroup = contact.optString("qqGroup", "20000000"),
                prompt = contact.optString("prompt", "购买会员联系方式：QQ：10000000，QQ群：20000000")
            ),
            releaseCenter = ReleaseCenterSnapshot(
                pageUrl = normalizeReleaseUrl(release.optString("pageUrl", "https://downloads.example/"), "https://downloads.example/"),
                feedUrl = normalizeReleaseUrl(
                    release.optString("feedUrl", "https://downloads.example/releases/latest.json"),
                    "https://downloads.example/releases/latest.json"
                ),
                channel = release.optString("channel", "stable").ifBlank { "stable" }
            ),
            startupPopup = StartupPopupSnapshot(
                title = popup.optString("title", ""),
                content = popup.optString("content", ""),
                enabled = popup.optBoolean("enabled", false),
                updatedAt = popup.optString("updatedAt", "")
            ),
            announcements = buildList {
                // An array element that is not a JSON object makes getJSONObject throw, which
                // fails the whole appMeta call.
                for (index in 0 until announcements.length()) {
                    val item = announcements.getJSONObject(index)
                    // optLong returns 0 for an absent id, and takeIf turns 0 or any negative value
                    // into null.
                    add(
                        AnnouncementSnapshot(
                            id = item.optLong("id").takeIf { it > 0 },
                            title = item.optString("title", "系统公告"),
                            content = item.optString("content", ""),
                            pinned = item.optBoolean("pinned", false),
                            publishedAt = item.optString("publishedAt", "")
                        )
                    )
                }
            }
        )
    }

    /**
     * Fetches the feed from its absolute URL without a bearer token, then picks one channel's
     * assets.
     */
    fun releaseInfo(releaseCenter: ReleaseCenterSnapshot): ReleaseInfoSnapshot {
        val json = getAbsoluteJson(releaseCenter.feedUrl.ifBlank { "https://downloads.example/releases/latest.json" })
        val requestedChannel = releaseCenter.channel.ifBlank { "stable" }
        val channels = json.optJSONObject("channels") ?: JSONObject()
        // The requested channel is kept when the feed has it, or when the feed has no "stable"
        // either. For example, with "beta" requested and only "stable" present, the result is
        // "stable". With "beta" requested and no channels at all, it stays "beta", and both assets
        // come out null.
        val resolvedChannel = if (channels.has(requestedChannel) || !channels.has("stable")) {
            requestedChannel
        } else {
            "stable"
        }
        // An absent channel object becomes empty, so parseReleaseAsset receives null for each
        // platform.
        val channelJson = channels.optJSONObject(resolvedChannel) ?: JSONObject()
        return ReleaseInfoSnapshot(
            brandName = json.optString("brandName", "示例品牌"),
            pageUrl = normalizeReleaseUrl(
                json.optString("pageUrl", releaseCenter.pageUrl.ifBlank { "https://downloads.example/" }),
                releaseCenter.pageUrl.ifBlank { "https://downloads.example/" }
            ),
            publishedAt = json.optString("publishedAt", ""),
            notes = toStringList(json.optJSONArray("notes")),
            channel = resolvedChannel,
            windows = parseReleaseAsset(channelJson.optJSONObject("windows")),
            android = parseReleaseAsset(channelJson.optJSONObject("android"))
        )
    }

    /**
     * A non-JSON or error reply surfaces as an exception; fields missing from a valid reply get
     * parseProfile defaults.
     */
    fun profile(token: String): ProfileSnapshot =
        parseProfile(get("/api/client/profile", token))

    fun devices(token: String): List<DeviceSnapshot> {
        // This endpoint must return a top-level JSON array; an object reply makes the JSONArray
        // constructor throw.
        val array = JSONArray(getRaw("/api/client/devices", token))
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    DeviceSnapshot(
                        deviceName = item.optString("deviceName", "未命名设备"),
                        platform = item.optString("platform", "ANDROID"),
                        deviceFingerprint = item.optString("deviceFingerprint", "-")
                    )
                )
            }
        }
    }

    /**
     * Nodes with a blank key are filtered out after parsing, so only selectable entries reach the
     * caller.
     */
    fun nodes(token: String): List<NodeSnapshot> {
        val array = JSONArray(getRaw("/api/client/nodes", token))
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // displayName falls back first to nodeKey, then to a fixed name. isDefault reads
                // "default" first, then "isDefault", and is false when neither is present.
                add(
                    NodeSnapshot(
                        nodeKey = item.optString("nodeKey", ""),
                        displayName = item.optString("displayName", item.optString("nodeKey", "默认节点")),
                        regionLabel = item.optString("regionLabel", ""),
                        isDefault = item.optBoolean("default", item.optBoolean("isDefault", false))
                    )
                )
            }
        }.filter { it.nodeKey.isNotBlank() }
    }

    /**
     * nodeKey is sent only when it is non-blank, so a null or empty key lets the server choose.
     */
    fun connect(
        token: String,
        fingerprint: String,
        deviceName: String,
        mode: String,
        nodeKey: String?
    ): ConnectGrant {
        val body = JSONObject()
            .put("platform", "ANDROID")
            .put("deviceFingerprint", fingerprint)
            .put("deviceName", deviceName)
            .put("mode", mode)
        if (!nodeKey.isNullOrBlank()) {
            body.put("nodeKey", nodeKey)
        }
        val json = post(
            path = "/api/client/connect",
            body = body,
            token = token
        )
        // The transport object and its serverHost, serverPort and authToken are read with get*, so
        // any of them missing fails the connect. The other transport fields become null when they
        // are absent or blank.
        val transport = json.getJSONObject("transportProfile")
        return ConnectGrant(
            sessionId = json.getString("sessionId"),
            mode = json.optString("mode", mode),
            nodeKey = optStringOrNull(json, "nodeKey"),
            nodeName = optStringOrNull(json, "nodeName"),
            transport = TransportSnapshot(
                serverHost = transport.getString("serverHost"),
                serverPort = transport.getInt("serverPort"),
                authToken = transport.getString("authToken"),
                sni = optStringOrNull(transport, "sni"),
                insecure = transport.optBoolean("insecure", false),
                pinSha256 = optStringOrNull(transport, "pinSha256"),
                obfsType = optStringOrNull(transport, "obfsType"),
                obfsPassword = optStringOrNull(transport, "obfsPassword"),
                bandwidthUp = optStringOrNull(transport, "bandwidthUp"),
                bandwidthDown = optStringOrNull(transport, "bandwidthDown")
            )
        )
    }

    /**
     * The reply is still parsed as a JSON object by post, although its content is ignored.
     */
    fun disconnect(token: String, sessionId: String) {
        post(
            path = "/api/client/disconnect",
            body = JSONObject().put("sessionId", sessionId),
            token = token
        )
    }

    /**
     * status is converted to a display label through mapFeedbackStatus, not kept as the server
     * code.
     */
    fun feedback(token: String): List<FeedbackSnapshot> {
        val array = JSONArray(getRaw("/api/client/feedback", token))
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    FeedbackSnapshot(
                        id = item.optLong("id").takeIf { it > 0 },
                        title = item.optString("title", ""),
                        content = item.optString("content", ""),
                        status = mapFeedbackStatus(item.optString("status", "OPEN")),
                        adminReply = optStringOrNull(item, "adminReply"),
                        createdAt = item.optString("createdAt", ""),
                        updatedAt = item.optString("updatedAt", "")
                    )
                )
            }
        }
    }

    /**
     * Each element goes through parseRechargeOrder, so the label fallbacks match those used by
     * submitOrder.
     */
    fun orders(token: String): List<RechargeOrderSnapshot> {
        val array = JSONArray(getRaw("/api/client/orders", token))
        return buildList {
            for (index in 0 until array.length()) {
                add(parseRechargeOrder(array.getJSONObject(index)))
            }
        }
    }

    /**
     * The reply is mapped with the same rules as each item in feedback().
     */
    fun submitFeedback(token: String, title: String, content: String): FeedbackSnapshot {
        val json = post(
            path = "/api/client/feedback",
            body = JSONObject()
                .put("platform", "ANDROID")
                .put("title", title)
                .put("content", content),
            token = token
        )
        return FeedbackSnapshot(
            id = json.optLong("id").takeIf { it > 0 },
            title = json.optString("title", ""),
            content = json.optString("content", ""),
            status = mapFeedbackStatus(json.optString("status", "OPEN")),
            adminReply = optStringOrNull(json, "adminReply"),
            createdAt = json.optString("createdAt", ""),
            updatedAt = json.optString("updatedAt", "")
        )
    }

    /**
     * The created order is parsed by parseRechargeOrder, so server-sent labels win and blank ones
     * are derived from the codes.
     */
    fun submitOrder(
        token: String,
        plan: String,
        quantity: Int,
        paymentMethod: String,
        transactionReference: String,
        customerRemark: String
    ): RechargeOrderSnapshot {
        val json = post(
            path = "/api/client/orders",
            body = JSONObject()
                .put("plan", plan)
                .put("quantity", quantity)
                .put("paymentMethod", paymentMethod)
                .put("transactionReference", transactionReference)
                .put("customerRemark", customerRemark),
            token = token
        )
        return parseRechargeOrder(json)
    }

    /**
     * The local probe runs first; if it throws, the metrics request is never made. Any failure
     * propagates to the caller.
     */
    fun measureNetworkSpeed(token: String): NetworkSpeedSnapshot {
        val localBandwidthMbps = measureLocalToServerSpeed(token = token)
        // sampledAtEpochMs falls back to the current time when the server omits it, and note falls
        // back to a fixed message when blank.
        val serverMetrics = get("/api/client/network/metrics", token)
        return NetworkSpeedSnapshot(
            localBandwidthMbps = localBandwidthMbps,
            downloadMbps = optDoubleOrNull(serverMetrics, "serverToGoogleMbps"),
            latencyMs = optLongOrNull(serverMetrics, "serverToGoogleLatencyMs"),
            sampledAtEpochMs = serverMetrics.optLong("sampledAtEpochMs", System.currentTimeMillis()),
            note = serverMetrics.optString("note").ifBlank { "网络状态正常" }
        )
    }

    /**
     * The caller is expected to pass back the snapshot this method returned last time. That
     * snapshot's actualAccess fields act as the cache, and a fresh result that was not probed
     * carries 0 there, which forces a probe on the next call.
     */
    fun measureNetworkSpeed(cachedSnapshot: NetworkSpeedSnapshot?): NetworkSpeedSnapshot {
        val cached = resolveCachedActualAccess(cachedSnapshot)
        // Cached samples younger than 10 seconds are reused instead of probing again
        val shouldRefresh = cached == null || System.currentTimeMillis() - cached.sampledAtEpochMs >= ACTUAL_ACCESS_CACHE_TTL_MS
        val actualAccessProbe = if (shouldRefresh) {
            // Probe failures are swallowed here. A failed refresh falls back to the older cached
            // sample, or to null when there is none.
            val refreshed = runCatching { measureActualAccessSpeedThroughTunnel() }.getOrNull()
            refreshed ?: cached
        } else {
            cached
        }
        // Only the actual-access fields are filled. With no sample at all, the note is a fixed
        // waiting message and the sample time is 0.
        return NetworkSpeedSnapshot(
            localBandwidthMbps = null,
            downloadMbps = null,
            latencyMs = null,
            actualAccessMbps = actualAccessProbe?.mbps,
            actualAccessSampleBytes = actualAccessProbe?.sampleBytes,
            actualAccessTarget = actualAccessProbe?.target ?: ACTUAL_ACCESS_TARGET_LABEL,
            actualAccessSampledAtEpochMs = actualAccessProbe?.sampledAtEpochMs ?: 0L,
            sampledAtEpochMs = actualAccessProbe?.sampledAtEpochMs ?: System.currentTimeMillis(),
            note = if (actualAccessProbe == null) "连接已建立，正在同步网络状态..." else ""
        )
    }

    /**
     * getString and getJSONObject throw when "token" or "profile" is missing, so a reply missing
     * either one fails auth.
     */
    private fun parseAuthResponse(json: JSONObject): Pair<String, ProfileSnapshot> =
        json.getString("token") to parseProfile(json.getJSONObject("profile"))

    /**
     * A missing or non-numeric speed bound becomes 10.0 or 20.0 via optDoubleOrNull, so callers
     * always get numbers.
     */
    private fun parseProfile(json: JSONObject): ProfileSnapshot =
        ProfileSnapshot(
            userId = json.optLong("userId", 0L),
            username = json.optString("username", ""),
            membershipTier = json.optString("membershipTier", "FREE"),
            membershipLabel = json.optString("membershipLabel", "免费用户"),
            speedMinMbps = optDoubleOrNull(json, "speedMinMbps") ?: 10.0,
            speedMaxMbps = optDoubleOrNull(json, "speedMaxMbps") ?: 20.0,
            membershipExpiresAt = optStringOrNull(json, "membershipExpiresAt"),
            status = json.optString("status", "ACTIVE")
        )

    /**
     * An asset is dropped (null) when its object is absent or its downloadUrl is blank, so the UI
     * never gets an entry without a link.
     */
    private fun parseReleaseAsset(json: JSONObject?): ReleaseAssetSnapshot? {
        if (json == null) {
            return null
        }
        val downloadUrl = json.optString("downloadUrl", "").trim()
        if (downloadUrl.isBlank()) {
            return null
        }
        // downloadUrl is already non-blank, so passing it as its own fallback only applies the
        // rewrites.
        return ReleaseAssetSnapshot(
            version = json.optString("version", ""),
            build = optLongOrNull(json, "build"),
            downloadUrl = normalizeReleaseUrl(downloadUrl, downloadUrl),
            sizeBytes = optLongOrNull(json, "sizeBytes"),
            sha256 = optStringOrNull(json, "sha256")
        )
    }

    /**
     * A label from the server wins when non-blank; otherwise it is derived from the code. For
     * example, plan "yearly" with no planLabel is matched after uppercasing and gets the yearly
     * label.
     */
    private fun parseRechargeOrder(json: JSONObject): RechargeOrderSnapshot {
        val plan = json.optString("plan", "MONTHLY")
        val paymentMethod = json.optString("paymentMethod", "WECHAT")
        val status = json.optString("status", "PENDING")
        return RechargeOrderSnapshot(
            id = json.optLong("id").takeIf { it > 0 },
            plan = plan,
            planLabel = json.optString("planLabel").ifBlank { mapRechargePlanLabel(plan) },
            quantity = json.optInt("quantity", 1),
            paymentMethod = paymentMethod,
            paymentMethodLabel = json.optString("paymentMethodLabel").ifBlank { mapPaymentMethodLabel(paymentMethod) },
            totalAmount = json.optString("totalAmount", "0"),
            transactionReference = optStringOrNull(json, "transactionReference"),
            customerRemark = optStringOrNull(json, "customerRemark"),
            status = status,
            statusLabel = json.optString("statusLabel").ifBlank { mapOrderStatusLabel(status) },
            adminRemark = optStringOrNull(json, "adminRemark"),
            createdAt = json.optString("createdAt", ""),
            processedAt = json.optString("processedAt", "")
        )
    }

    // Rewrites raw-IP and plain-http release links to the https host
    private fun normalizeReleaseUrl(rawUrl: String?, fallback: String): String {
        // A null, empty or whitespace URL is replaced by the trimmed fallback before any
        // rewriting.
        val value = rawUrl?.trim().orEmpty().ifBlank { fallback.trim() }
        // Both patterns are anchored at the start and ignore case, so only the scheme-and-host
        // prefix changes and the rest of the path is kept.
        val ipReplaced = value.replace(Regex("^https?://203\\.0\\.113\\.10", RegexOption.IGNORE_CASE), "https://downloads.example")
        return ipReplaced.replace(Regex("^http://downloads\\.example", RegexOption.IGNORE_CASE), "https://downloads.example")
    }

    /**
     * A body that is not a JSON object makes the JSONObject constructor throw here, outside
     * execute's error wrapping.
     */
    private fun get(path: String, token: String? = null): JSONObject =
        JSONObject(getRaw(path, token))

    /**
     * Takes a full URL instead of a path under baseUrl and adds no Authorization header.
     */
    private fun getAbsoluteJson(url: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        return JSONObject(execute(request))
    }

    private fun getRaw(path: String, token: String? = null): String {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .apply {
                // Public endpoints pass no token, so they go out without an Authorization header.
                if (token != null) {
                    header("Authorization", "Bearer $token")
                }
            }
            .get()
            .build()
        return execute(request)
    }

    /**
     * The body is always serialized as JSON; the bearer header is added only when a token is
     * given.
     */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply {
                if (token != null) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()
        return JSONObject(execute(request))
    }

    /**
     * Reads the whole body as text before checking the status, so the error body is available to
     * parseServerError.
     */
    private fun execute(request: Request): String {
        try {
            // use closes the response on every path, including the throw for a non-success status.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException(parseServerError(body, response.code))
                }
                return body
            }
        } catch (error: IllegalStateException) {
            // Rethrown as-is so the server-derived message is not replaced by the generic
            // transport message below.
            throw error
        } catch (error: Exception) {
            // Any other failure, such as an I/O error, is wrapped with a fixed message and keeps
            // the original as the cause.
            throw IllegalStateException(buildTransportError(error), error)
        }
    }

    /**
     * Maps a failed status to one user-facing message. Any 5xx gives a fixed unavailable message,
     * and 401/403 give a fixed re-login message. Other codes use the body's "message" field, or
     * the raw body, after sanitizing.
     */
    private fun parseServerError(body: String, code: Int): String {
        if (code >= 500) {
            return "服务暂时不可用，请稍后重试。"
        }
        return when (code) {
            401, 403 -> "登录状态已失效，请重新登录。"
            else -> {
                if (body.isBlank()) {
                    "请求失败，请稍后重试（$code）。"
                } else {
                    // A body that is not JSON, such as an HTML page, makes the JSONObject
                    // constructor throw and falls through to sanitizing the raw body.
                    try {
                        val json = JSONObject(body)
                        sanitizeMessage(json.optString("message").ifBlank { "请求失败，请稍后重试（$code）。" })
                    } catch (error: Exception) {
                        sanitizeMessage(body.ifBlank { "请求失败，请稍后重试（$code）。" })
                    }
                }
            }
        }
    }

    /**
     * Only a message mentioning CLEARTEXT, in any case, gets the specific text; every other
     * transport error gets the generic one.
     */
    private fun buildTransportError(error: Exception): String {
        val message = error.message.orEmpty()
        return if (message.contains("CLEARTEXT", ignoreCase = true)) {
            "当前网络环境阻止了未加密连接，请更新客户端后重试。"
        } else {
            "网络连接失败，请稍后重试。"
        }
    }

    /**
     * Strips tags, then replaces URLs and dotted four-number addresses with placeholders, then
     * collapses whitespace. A result that still looks like an error page becomes the generic
     * unavailable message.
     */
    private fun sanitizeMessage(raw: String): String {
        return raw
            .replace(Regex("<[^>]+>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE), "[服务地址]")
            .replace(Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b"), "[服务器地址]")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { "请求失败，请稍后重试。" }
            .let { cleaned ->
                when {
                    cleaned.contains("Whitelabel Error Page", ignoreCase = true) -> "服务暂时不可用，请稍后重试。"
                    cleaned.contains("Internal Server Error", ignoreCase = true) -> "服务暂时不可用，请稍后重试。"
                    // Checks raw rather than cleaned, because the tag removal above has already
                    // erased any "<html" from cleaned.
                    raw.contains("<html", ignoreCase = true) -> "服务暂时不可用，请稍后重试。"
                    else -> cleaned
                }
            }
    }

    /**
     * Downloads a payload sized by the bytes query parameter from the backend and returns its
     * throughput in Mbps rounded to two decimals, or null when nothing was received.
     */
    private fun measureLocalToServerSpeed(
        token: String,
        bytes: Int = 256 * 1024
    ): Double? {
        val request = Request.Builder()
            .url("$baseUrl/api/client/network/probe?bytes=$bytes")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    throw IllegalStateException(parseServerError(body, response.code))
                }
                // The body is streamed rather than read as a string, so the timing covers the
                // transfer itself.
                val body = response.body ?: throw IllegalStateException("网络状态返回异常，请稍后重试。")
                body.byteStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    var totalBytes = 0L
                    // Timing starts after the response headers arrive, so connection setup and
                    // server wait are excluded from the rate.
                    val startedAt = System.nanoTime()
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) {
                            break
                        }
                        totalBytes += read.toLong()
                    }
                    if (totalBytes <= 0L) {
                        return null
                    }
                    // The elapsed time is floored at 1 ms so a very fast read never divides by
                    // zero.
                    val elapsedSeconds = ((System.nanoTime() - startedAt) / 1_000_000_000.0).coerceAtLeast(0.001)
                    val megabits = (totalBytes * 8.0) / elapsedSeconds / 1_000_000.0
                    // Worked example: 262144 bytes in 0.5 s is 2097152 bits / 0.5 / 1e6 =
                    // 4.194304, and rounding gives 4.19.
                    return round(megabits * 100.0) / 100.0
                }
            }
        } catch (error: IllegalStateException) {
            throw error
        } catch (error: Exception) {
            throw IllegalStateException("本地网络状态检测失败，请稍后重试。", error)
        }
    }

    /**
     * Repeats downloads through the proxy until the byte target or the attempt limit is reached,
     * then reports the rate over the whole span. The span includes connection time and any failed
     * attempts.
     */
    private fun measureActualAccessSpeedThroughTunnel(): ActualAccessProbe {
        val startedAt = System.nanoTime()
        var sampleBytes = 0L
        var lastError: Exception? = null
        // sampleBytes accumulates across attempts, so a later attempt only tops up what earlier
        // ones already read.
        for (attempt in 0 until ACTUAL_ACCESS_MAX_ATTEMPTS) {
            if (sampleBytes >= ACTUAL_ACCESS_TARGET_BYTES) {
                break
            }
            // The changing query value plus the no-cache and identity headers keep caches and
            // compression from shrinking the bytes actually transferred.
            val request = Request.Builder()
                .url("$ACTUAL_ACCESS_TEST_URL?wellanexProbe=${System.currentTimeMillis()}-$attempt")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .header("Accept-Encoding", "identity")
                .get()
                .build()
            try {
                tunnelProbeClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        // A non-success status throws here and is caught below like any other
                        // attempt failure, so it triggers a retry.
                        throw IllegalStateException(parseServerError(body, response.code))
                    }
                    val body = response.body ?: throw IllegalStateException("实际访问状态返回异常，请稍后重试。")
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8 * 1024)
                        // Stops reading once the target is met, even mid-body, so the sample never
                        // grows past what one buffer read adds.
                        while (sampleBytes < ACTUAL_ACCESS_TARGET_BYTES) {
                            val read = input.read(buffer)
                            if (read <= 0) {
                                break
                            }
                            sampleBytes += read.toLong()
                        }
                    }
                }
            } catch (error: Exception) {
                lastError = error
                // A failed attempt ends probing once enough bytes were already sampled
                if (sampleBytes >= ACTUAL_ACCESS_MIN_SAMPLE_BYTES) {
                    break
                }
            }
        }
        // Too small a sample is an error. The last attempt's exception is thrown when there was
        // one; otherwise a fixed message is used.
        if (sampleBytes < ACTUAL_ACCESS_MIN_SAMPLE_BYTES) {
            throw lastError ?: IllegalStateException("暂未获取到有效的网络状态样本。")
        }
        val elapsedSeconds = ((System.nanoTime() - startedAt) / 1_000_000_000.0).coerceAtLeast(0.001)
        val megabits = (sampleBytes * 8.0) / elapsedSeconds / 1_000_000.0
        return ActualAccessProbe(
            mbps = round(megabits * 100.0) / 100.0,
            sampleBytes = sampleBytes,
            target = ACTUAL_ACCESS_TARGET_LABEL,
            sampledAtEpochMs = System.currentTimeMillis()
        )
    }

    private fun resolveCachedActualAccess(snapshot: NetworkSpeedSnapshot?): ActualAccessProbe? {
        // A sample time of 0 or less marks a snapshot without a real probe, so it is not treated
        // as a cache entry.
        if (snapshot == null || snapshot.actualAccessSampledAtEpochMs <= 0L) {
            return null
        }
        return ActualAccessProbe(
            mbps = snapshot.actualAccessMbps,
            sampleBytes = snapshot.actualAccessSampleBytes,
            target = snapshot.actualAccessTarget.ifBlank { ACTUAL_ACCESS_TARGET_LABEL },
            sampledAtEpochMs = snapshot.actualAccessSampledAtEpochMs
        )
    }

    /**
     * isNull is true for both a missing key and JSON null. A value that cannot be read as a number
     * comes back as NaN and, like an infinite value, becomes null.
     */
    private fun optDoubleOrNull(json: JSONObject, key: String): Double? {
        if (json.isNull(key)) {
            return null
        }
        val value = json.optDouble(key, Double.NaN)
        return value.takeIf { !it.isNaN() && !it.isInfinite() }
    }

    /**
     * A missing, JSON null or blank value is null, so a JSON null never reads as the text "null".
     */
    private fun optStringOrNull(json: JSONObject, key: String): String? {
        if (json.isNull(key)) {
            return null
        }
        return json.optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * getLong throws for a value that cannot be read as a long, and runCatching turns that into
     * null.
     */
    private fun optLongOrNull(json: JSONObject, key: String): Long? {
        if (json.isNull(key)) {
            return null
        }
        return runCatching { json.getLong(key) }.getOrNull()
    }

    /**
     * Trims each entry and drops blank ones; a missing array gives an empty list.
     */
    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null) {
            return emptyList()
        }
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optString(index).trim()
                if (item.isNotBlank()) {
                    add(item)
                }
            }
        }
    }

    /**
     * Matching ignores case, and any unrecognised status, including "OPEN", maps to the pending
     * label.
     */
    private fun mapFeedbackStatus(status: String): String = when (status.uppercase()) {
        "RESOLVED" -> "已解决"
        "PROCESSING" -> "处理中"
        else -> "待处理"
    }

    /**
     * Any plan other than YEARLY, in any case, gets the monthly label.
     */
    private fun mapRechargePlanLabel(plan: String): String = when (plan.uppercase()) {
        "YEARLY" -> "年卡"
        else -> "月卡"
    }

    /**
     * Any method other than ALIPAY, in any case, gets the WeChat Pay label.
     */
    private fun mapPaymentMethodLabel(paymentMethod: String): String = when (paymentMethod.uppercase()) {
        "ALIPAY" -> "支付宝"
        else -> "微信支付"
    }

    /**
     * Matching ignores case; "PENDING" and any unknown status map to the pending label.
     */
    private fun mapOrderStatusLabel(status: String): String = when (status.uppercase()) {
        "PROCESSING" -> "处理中"
        "COMPLETED" -> "已完成"
        "CANCELLED" -> "已取消"
        else -> "待处理"
    }
}
