/*
 * Tests of BackendApi against a real BackendStub HTTP server on loopback. They check how JSON
 * replies become snapshots, how missing fields fall back to defaults and how error replies become
 * fixed user texts. JUnit builds a fresh instance, and so a fresh stub and client, for each test,
 * and tearDown stops that stub's server. respondNext swaps in a single reply for one path, which
 * lets a test feed a malformed or failing body into the same client call.
 */
package com.wellanex.vpn.android.data

import com.wellanex.vpn.stubs.BackendStub
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendApiTest {
    private val stub = BackendStub()
    /**
     * The client is pointed at the port the stub picked, so tests never depend on a fixed port.
     */
    private val api = BackendApi(baseUrl = stub.baseUrl)

    @After
    fun tearDown() = stub.close()

    /**
     * Registers the default account and keeps only the token half of the returned pair.
     */
    private fun token() = api.register("alice", "secret1", "fp-1", "Pixel 8").first

    /**
     * Requires the block to throw IllegalStateException and returns its message, so tests compare
     * the exact user-facing text.
     */
    private fun failure(block: () -> Unit): String? =
        assertThrows(IllegalStateException::class.java) { block() }.message

    @Test
    fun registerAndLogin() {
        val (token, profile) = api.register("alice", "secret1", "fp-1", "Pixel 8")
        assertEquals("alice", profile.username)
        assertEquals(20.0, profile.speedMaxMbps, 0.0)
        assertEquals("用户名已存在。", failure { api.register("alice", "other", "fp-2", "Tab") })
        assertEquals("用户名或密码错误。", failure { api.login("alice", "wrong", "fp-1", "Pixel 8") })
        val (again, sameProfile) = api.login("alice", "secret1", "fp-1", "Pixel 8")
        // Each sign-in is issued a new token, while the profile for the same account stays equal.
        assertNotEquals(token, again)
        assertEquals(profile, sameProfile)
    }

    @Test
    fun appMetaReadsSectionsAndFallsBackWhenMissing() {
        val meta = api.appMeta()
        assertEquals("紫枢-星津", meta.brandName)
        assertEquals("10000002", meta.purchaseContact.qqGroup)
        val center = ReleaseCenterSnapshot("${stub.baseUrl}/releases/", "${stub.baseUrl}/releases/latest.json", "stable")
        assertEquals(center, meta.releaseCenter)
        assertTrue(meta.startupPopup.enabled)
        assertEquals(listOf(1L to true, 2L to false), meta.announcements.map { it.id to it.pinned })
        val release = """{"pageUrl":"http://downloads.example/p","feedUrl":" ","channel":""}"""
        // The one-shot reply has a blank feedUrl, an empty channel, an http page URL, no brand or
        // popup, and an announcement with only id 0.
        stub.respondNext("/api/public/app-meta", 200, """{"releaseCenter":$release,"announcements":[{"id":0}]}""")
        val bare = api.appMeta()
        assertEquals("示例品牌", bare.brandName)
        // Expected fallbacks: the http page URL is read as https, the feed URL is built on that
        // host as /releases/latest.json, and the empty channel becomes "stable".
        val fallback = ReleaseCenterSnapshot("https://downloads.example/p", "https://downloads.example/releases/latest.json", "stable")
        assertEquals(fallback, bare.releaseCenter)
        assertFalse(bare.startupPopup.enabled)
        // Announcement id 0 must come back as a null id with the default title, empty texts and
        // pinned false.
        assertEquals(AnnouncementSnapshot(null, "系统公告", "", false, ""), bare.announcements.single())
    }

    @Test
    fun profileDevicesAndNodes() {
        val token = token()
        // Logging in with a second fingerprint adds a second device, and devices are listed in the
        // order they were first seen.
        api.login("alice", "secret1", "fp-2", "Tab")
        assertEquals("alice", api.profile(token).username)
        val devices = listOf(DeviceSnapshot("Pixel 8", "ANDROID", "fp-1"), DeviceSnapshot("Tab", "ANDROID", "fp-2"))
        assertEquals(devices, api.devices(token))
        val nodes = listOf(NodeSnapshot("hk-01", "香港 01", "香港", true), NodeSnapshot("jp-01", "东京 01", "日本", false))
        assertEquals(nodes, api.nodes(token))
        // The second node has no nodeKey and must be dropped. The first falls back to its key as
        // display name and to an empty region.
        stub.respondNext("/api/client/nodes", 200, """[{"nodeKey":"x","isDefault":true},{"displayName":"无标识"}]""")
        assertEquals(listOf(NodeSnapshot("x", "x", "", true)), api.nodes(token))
    }

    @Test
    fun connectAndDisconnect() {
        val token = token()
        // The stub picks the default node only for an empty key, so getting "hk-01" here requires
        // the blank key " " to reach the server as empty or absent.
        val grant = api.connect(token, "fp-1", "Pixel 8", "GLOBAL", " ")
        assertEquals("hk-01", grant.nodeKey)
        assertEquals("GLOBAL", grant.mode)
        assertEquals("127.0.0.1", grant.transport.serverHost)
        assertEquals("salamander", grant.transport.obfsType)
        assertNull(grant.transport.pinSha256)
        val chosen = api.connect(token, "fp-1", "Pixel 8", "SMART", "jp-01")
        assertEquals("东京 01", chosen.nodeName)
        assertTrue(chosen.transport.insecure)
        // The stub derives an obfs password only when the node has an obfsType, so null here means
        // jp-01 carries none.
        assertNull(chosen.transport.obfsPassword)
        api.disconnect(token, grant.sessionId)
        // Only the first session is closed; the later "jp-01" session stays active.
        assertEquals(listOf(false, true), stub.sessions.map { it.active })
        assertEquals("会话不存在。", failure { api.disconnect(token, "unknown") })
    }

    @Test
    fun feedbackIsSubmittedAndListed() {
        val token = token()
        val sent = api.submitFeedback(token, "无法连接", "东京节点超时")
        assertEquals("待处理", sent.status)
        assertNull(sent.adminReply)
        // The listed feedback must equal the submitted one, including the status label mapped from
        // the server's "OPEN".
        assertEquals(listOf(sent), api.feedback(token))
        assertEquals("标题和内容不能为空。", failure { api.submitFeedback(token, " ", "内容") })
    }

    @Test
    fun ordersAreSubmittedAndListedWithLabels() {
        val token = token()
        // Two yearly plans total "600.00", which the stub formats as price times quantity plus
        // ".00". The empty remark must come back as null.
        val order = api.submitOrder(token, "YEARLY", 2, "ALIPAY", "T-1", "")
        assertEquals("600.00", order.totalAmount)
        assertEquals(listOf("年卡", "支付宝", "待处理"), with(order) { listOf(planLabel, paymentMethodLabel, statusLabel) })
        assertEquals("T-1", order.transactionReference)
        assertNull(order.customerRemark)
        // Once the stub marks the order COMPLETED, the next listing must carry the matching label.
        stub.setOrderStatus(order.id!!, "COMPLETED")
        assertEquals("已完成", api.orders(token).single().statusLabel)
    }

    @Test
    fun networkSpeedProbesBeforeReadingMetrics() {
        val token = token()
        val speed = api.measureNetworkSpeed(token)
        assertTrue(speed.localBandwidthMbps!! > 0.0)
        assertTrue(speed.downloadMbps!! > 0.0)
        val calls = listOf("GET /api/client/network/probe", "GET /api/client/network/metrics")
        // The stub's metrics are computed from probe traffic already served, so the probe must
        // come first for the metrics to hold speeds.
        assertEquals(calls, stub.requests.takeLast(2))
        stub.respondNext("/api/client/network/probe", 503, "down")
        assertEquals("服务暂时不可用，请稍后重试。", failure { api.measureNetworkSpeed(token) })
        // When the probe fails, the metrics call must never be made, so the last request seen is
        // still the probe.
        assertEquals(calls[0], stub.requests.last())
    }

    @Test
    fun releaseInfoResolvesChannel() {
        val center = api.appMeta().releaseCenter
        // Overrides only the stable Android entry; the Windows and beta entries keep the stub
        // data's versions.
        stub.setAndroidRelease("1.2.0", 3)
        val stable = api.releaseInfo(center)
        assertEquals("stable", stable.channel)
        assertEquals("1.2.0" to 3L, stable.android!!.version to stable.android!!.build)
        assertEquals("1.0.0", stable.windows!!.version)
        assertEquals("1.1.0", api.releaseInfo(center.copy(channel = "beta")).android!!.version)
        // An unknown channel such as "nightly" resolves to "stable" when the feed has stable
        // entries.
        assertEquals("stable", api.releaseInfo(center.copy(channel = "nightly")).channel)
        // The one-shot feed has no channels and a mixed notes array.
        stub.respondNext("/releases/latest.json", 200, """{"notes":[" 修复 ", " ", 3]}""")
        val bare = api.releaseInfo(center.copy(channel = "nightly"))
        assertEquals("nightly", bare.channel)
        assertNull(bare.android ?: bare.windows)
        // Notes are trimmed, blank ones are dropped and the number 3 is kept as text. The channel
        // stays "nightly" because there is nothing to fall back to, and the page URL comes from
        // the release center.
        assertEquals(listOf("修复", "3"), bare.notes)
        assertEquals(center.pageUrl, bare.pageUrl)
    }

    @Test
    fun errorsBecomeUserTexts() {
        // An unknown token gets the stub's 401, which must map to the session-expired text rather
        // than the server's message.
        assertEquals("登录状态已失效，请重新登录。", failure { api.profile("expired") })
        stub.respondNext("/api/public/app-meta", 502, """{"message":"upstream"}""")
        // A 5xx reply yields the generic unavailable text even when its JSON carries a message.
        assertEquals("服务暂时不可用，请稍后重试。", failure { api.appMeta() })
        val message = "<b>请升级</b>  见 https://x.example/a 或 127.0.0.1"
        stub.respondNext("/api/public/app-meta", 400, """{"message":"$message"}""")
        // A 400 message is shown after its tags are stripped, runs of spaces are collapsed, and
        // the URL and IP are replaced by placeholders.
        assertEquals("请升级 见 [服务地址] 或 [服务器地址]", failure { api.appMeta() })
        stub.respondNext("/api/public/app-meta", 404, "<html><h1>Whitelabel Error Page</h1></html>")
        assertEquals("服务暂时不可用，请稍后重试。", failure { api.appMeta() })
        stub.respondNext("/api/public/app-meta", 409, "")
        // An empty error body falls back to a generic text that includes the status code, 409.
        assertEquals("请求失败，请稍后重试（409）。", failure { api.appMeta() })
        // Binding port 0 and then closing the socket leaves a free port that nobody listens on, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("网络连接失败，请稍后重试。", failure { BackendApi("http://127.0.0.1:$closedPort").appMeta() })
    }

    @Test
    fun htmlErrorPageGivesFixedText() {
        val page = "<html><body><h1>404 Not Found</h1><hr>nginx</body></html>"
        stub.respondNext("/api/public/app-meta", 404, page)
        assertEquals("服务暂时不可用，请稍后重试。", failure { api.appMeta() })
    }
}
