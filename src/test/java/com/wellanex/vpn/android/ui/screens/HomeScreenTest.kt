/*
 * Compose tests of the home screen: switching node and mode, and the full connect cycle. In that
 * cycle the test grants VPN consent and itself delivers each service start the app asks for to one
 * WellaNexVpnService instance. It then checks the local SOCKS5 port, the backend sessions, and
 * what AppPrefs keeps after reconnecting and disconnecting.
 */
package com.wellanex.vpn.android.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.wellanex.vpn.android.WellaNexVpnService
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.LOCAL_SOCKS5_PORT
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : ScreenTest() {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built lazily, so a single service object exists only in tests that start it, and every start
     * in that test reaches the same instance.
     */
    private val service by lazy { Robolectric.buildService(WellaNexVpnService::class.java).create() }

    /** Plays Android: runs the start the app asked of the VPN service. */
    private fun runServiceStart(): Intent {
        // Waits until the app has queued a start, then pops that intent and runs onStartCommand
        // with it. The intent is returned so callers can check its action.
        settle { shadowOf(context).peekNextStartedService() != null }
        val intent = shadowOf(context).nextStartedService
        service.withIntent(intent).startCommand(0, 1)
        return intent
    }

    @Test
    fun nodeAndModeSwitch() {
        signedIn()
        await("当前节点")
        click("东京 01 · 日本")
        await("已切换到 东京 01。")
        assertEquals("jp-01", AppPrefs.getSelectedNodeKey(context))
        click("全局模式")
        await("已切换到全局模式。")
        assertEquals("GLOBAL", AppPrefs.getMode(context))
    }

    @Test
    fun connectReconnectAndDisconnectThroughTheService() {
        signedIn()
        click("东京 01 · 日本")
        click("全局模式")
        click("一键连接")
        val activity = shadowOf(rule.activity)
        settle { activity.peekNextStartedActivityForResult() != null }
        val consent = activity.nextStartedActivityForResult
        // A null prepare result makes VpnService.prepare report consent as already given, matching
        // the RESULT_OK delivered next.
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null)
        runServiceStart()
        await("已连接")
        val session = backend.sessions.single()
        assertEquals(listOf("jp-01", "GLOBAL", "true"), listOf(session.nodeKey, session.mode, "${session.active}"))
        Socket("127.0.0.1", LOCAL_SOCKS5_PORT).use { socks ->
            socks.getOutputStream().write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), socks.getInputStream().readNBytes(2))
        }
        click("重新连接")
        // A reconnect takes two starts, first the disconnect action and then a start with no
        // action.
        assertEquals(WellaNexVpnService.ACTION_DISCONNECT, runServiceStart().action)
        assertNull(runServiceStart().action)
        settle { backend.sessions.size == 2 && shows("已连接") }
        // The reconnect closed the first session and opened a second, active one.
        assertEquals(listOf(false, true), backend.sessions.map { it.active })
        click("断开连接")
        assertEquals(WellaNexVpnService.ACTION_DISCONNECT, runServiceStart().action)
        await("未连接")
        assertEquals(listOf(false, false), backend.sessions.map { it.active })
        // The saved transport is cleared on disconnect.
        assertNull(AppPrefs.getTransport(context))
        service.destroy()
    }

    @Test
    fun refusedConnectShowsTheBackendMessage() {
        signedIn()
        // Only this one connect call is refused, and its message must appear verbatim under the
        // error state.
        backend.respondNext("/api/client/connect", 400, """{"message":"会员已到期，请续费后连接。"}""")
        click("一键连接")
        await("连接异常")
        await("会员已到期，请续费后连接。")
    }
}
