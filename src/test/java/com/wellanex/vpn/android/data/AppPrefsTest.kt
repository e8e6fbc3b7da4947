/*
 * Robolectric tests of AppPrefs that check which stored values survive clearAuth and
 * clearTransport. They also cover how transient VPN states are settled once they exceed an age
 * limit, the defaults read before anything is written, and the debug and crash logs, which are
 * kept only under a debug package name. Every read and write goes through the application context,
 * so the values a test writes are read back from the same preferences within that test.
 */
package com.wellanex.vpn.android.data

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working Context and preferences on the JVM, so AppPrefs runs without a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun clearAuthKeepsTransportAndMode() {
        val transport =
            TransportSnapshot("127.0.0.1", 8443, "auth", "hk.example", true, null, "salamander", "pw", "30 mbps", null)
        val profile = ProfileSnapshot(7, "alice", "VIP", "会员", 50.0, 100.0, null, "ACTIVE")
        AppPrefs.saveToken(context, "token")
        AppPrefs.saveProfile(context, profile)
        AppPrefs.saveSelectedNodeKey(context, "hk-01")
        // The transport is saved from a ConnectGrant, so session id "s-1" and mode "GLOBAL" are
        // stored with it, as the asserts after clearAuth show.
        AppPrefs.saveTransport(context, ConnectGrant("s-1", "GLOBAL", transport = transport))
        assertEquals(transport, AppPrefs.getTransport(context))
        assertEquals(profile, AppPrefs.getProfile(context))
        AppPrefs.clearAuth(context)
        // The elvis chain yields null only when all three reads are null, so one assert checks
        // that the token, profile and selected node key are all cleared.
        assertNull(AppPrefs.getToken(context) ?: AppPrefs.getProfile(context) ?: AppPrefs.getSelectedNodeKey(context))
        assertEquals(transport, AppPrefs.getTransport(context))
        assertEquals("s-1", AppPrefs.getSessionId(context))
        assertEquals("GLOBAL", AppPrefs.getMode(context))
        // clearTransport drops the transport and session id together, while the mode still reads
        // "GLOBAL" afterwards.
        AppPrefs.clearTransport(context)
        assertNull(AppPrefs.getTransport(context) ?: AppPrefs.getSessionId(context))
        assertEquals("GLOBAL", AppPrefs.getMode(context))
    }

    @Test
    fun staleTransientStatesAreSettled() {
        // Each call writes a state and then normalizes with a clock set elapsedMs after that
        // write's own updatedAt, so the limits are tested relative to the write and not to wall
        // time.
        fun settle(status: VpnStatus, elapsedMs: Long): VpnRuntimeSnapshot {
            AppPrefs.updateVpnState(context, status == VpnStatus.CONNECTED, status, "进行中")
            AppPrefs.normalizeTransientVpnState(context, AppPrefs.readVpnRuntime(context).updatedAt + elapsedMs)
            return AppPrefs.readVpnRuntime(context)
        }
        // CONNECTING still holds at exactly 60000 ms and turns into ERROR with the timeout text at
        // 60001 ms, so the limit is inclusive. DISCONNECTING (30000 ms) and CONNECTED (180000 ms)
        // below follow the same boundary pattern.
        assertEquals(VpnStatus.CONNECTING, settle(VpnStatus.CONNECTING, 60_000).status)
        val timedOut = settle(VpnStatus.CONNECTING, 60_001)
        assertEquals(VpnStatus.ERROR to "安卓隧道启动超时，请重试。", timedOut.status to timedOut.message)
        assertEquals(VpnStatus.DISCONNECTING, settle(VpnStatus.DISCONNECTING, 30_000).status)
        val ended = settle(VpnStatus.DISCONNECTING, 30_001)
        assertEquals(VpnStatus.DISCONNECTED to "连接已断开。", ended.status to ended.message)
        assertEquals(VpnStatus.CONNECTED, settle(VpnStatus.CONNECTED, 180_000).status)
        val stale = settle(VpnStatus.CONNECTED, 180_001)
        assertEquals(VpnStatus.ERROR to "安卓 VPN 服务已停止，请重新连接。", stale.status to stale.message)
        // A stale CONNECTED state must also clear the connected flag, not only change the status.
        assertFalse(stale.connected)
        // READY is not transient: even 1000000 ms later it is left as it is.
        assertEquals(VpnStatus.READY, settle(VpnStatus.READY, 1_000_000).status)
    }

    @Test
    fun neverWrittenStateIsLeftAlone() {
        // With nothing written, updatedAt reads 0, and even a clock at Long.MAX_VALUE must not
        // turn that default DISCONNECTED state into anything else.
        AppPrefs.normalizeTransientVpnState(context, Long.MAX_VALUE)
        val runtime = AppPrefs.readVpnRuntime(context)
        assertEquals(VpnStatus.DISCONNECTED to 0L, runtime.status to runtime.updatedAt)
        assertEquals("请先登录，然后点击一键连接。", runtime.message)
    }

    @Test
    fun logsAreTrimmedInDebugPackageAndEmptyOtherwise() {
        // Only the package name is changed, so the test can show that logging depends on the debug
        // package name and not on anything else in the context.
        val debug = object : ContextWrapper(context) {
            override fun getPackageName() = "com.wellanex.vpn.android.debug"
        }
        repeat(161) { AppPrefs.appendVpnDebugLog(debug, "line $it") }
        AppPrefs.appendVpnDebugLog(debug, "   ")
        // 41 crashes are recorded and only the last 40 are kept, each trimmed of its surrounding
        // spaces.
        repeat(41) { AppPrefs.recordCrash(debug, " crash $it ") }
        val runtime = AppPrefs.readVpnRuntime(debug)
        assertEquals((1..160).map { "line $it" }, runtime.debugLog.lines())
        assertEquals((1..40).map { "crash $it" }, runtime.crashLog.lines())
        // The plain test context does not have the debug package name, so the append is dropped
        // and both logs read as empty strings.
        AppPrefs.appendVpnDebugLog(context, "ignored")
        assertEquals("" to "", AppPrefs.readVpnRuntime(context).let { it.debugLog to it.crashLog })
    }
}
