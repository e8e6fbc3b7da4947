/*
 * Checks the lifecycle of WellaNexVpnService as seen through the runtime state stored in AppPrefs.
 * The service settles asynchronously, so awaitStatus polls the stored runtime until a status
 * appears or ten seconds pass. startConnected stores a grant and starts the service. The tests
 * then push a SOCKS5 round trip through the local port, check teardown by destroy and by
 * ACTION_DISCONNECT, and check that a start without a stored grant ends in ERROR.
 */
package com.wellanex.vpn.android

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.ConnectGrant
import com.wellanex.vpn.android.data.LOCAL_SOCKS5_PORT
import com.wellanex.vpn.android.data.TransportSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WellaNexVpnServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun awaitStatus(status: VpnStatus): VpnRuntimeSnapshot {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val runtime = AppPrefs.readVpnRuntime(context)
            if (runtime.status == status) return runtime
            // On timeout the failure message names the last status and message seen.
            check(System.currentTimeMillis() < deadline) { "still ${runtime.status}: ${runtime.message}" }
            Thread.sleep(20)
        }
    }

    /**
     * readFully blocks until exactly count bytes arrive or throws at end of stream. The socket
     * timeout bounds the wait.
     */
    private fun DataInputStream.read(count: Int) = ByteArray(count).also { readFully(it) }

    private fun startConnected(): ServiceController<WellaNexVpnService> {
        val transport = TransportSnapshot("node.invalid", 443, "token", null, false, null, null, null, null, null)
        AppPrefs.saveTransport(context, ConnectGrant(sessionId = "s1", mode = "global", transport = transport))
        // Builds the service, runs onCreate, then delivers a start with flags 0 and start id 1.
        return Robolectric.buildService(WellaNexVpnService::class.java).create().startCommand(0, 1)
    }

    @Test
    fun startServesSocks5ThroughTheTunnelUntilDestroyed() {
        val service = startConnected()
        // Port 0 binds a free loopback port with a backlog of one. This socket is the destination
        // the proxy must reach.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { target ->
            try {
                assertTrue(awaitStatus(VpnStatus.CONNECTED).connected)
                val config = File(context.filesDir, "tunnel.yml").readText()
                // The written tunnel config must point at the loopback SOCKS5 port.
                assertTrue(config, "address: 127.0.0.1" in config && "port: $LOCAL_SOCKS5_PORT" in config)
                Socket("127.0.0.1", LOCAL_SOCKS5_PORT).use { socks ->
                    socks.soTimeout = 5_000
                    val input = DataInputStream(socks.getInputStream())
                    val output = socks.getOutputStream()
                    // Greeting: version 5, one method offered, method 0 (no authentication). The
                    // reply 5, 0 selects it.
                    output.write(byteArrayOf(5, 1, 0))
                    assertArrayEquals(byteArrayOf(5, 0), input.read(2))
                    val port = target.localPort
                    // Connect request: version 5, command 1, reserved 0, address type 1 (IPv4),
                    // the four address bytes, then the port high byte first. Port 40000 becomes
                    // 0x9C, 0x40.
                    output.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
                    // The reply for an IPv4 bind is ten bytes, and byte 1 is the reply code, where
                    // 0 means success.
                    assertEquals(0, input.read(10)[1].toInt())
                    // The proxy's connection already waits in the backlog, so accept returns at
                    // once.
                    target.accept().use { peer ->
                        output.write("ping".toByteArray())
                        assertEquals("ping", String(DataInputStream(peer.getInputStream()).read(4)))
                        peer.getOutputStream().write("pong".toByteArray())
                        assertEquals("pong", String(input.read(4)))
                    }
                }
            } finally {
                // Destroying the service in finally stops it even when an assertion fails.
                service.destroy()
            }
        }
        val runtime = awaitStatus(VpnStatus.DISCONNECTED)
        assertEquals(false to "连接已断开。", runtime.connected to runtime.message)
        // After teardown nothing listens on the SOCKS5 port, so connecting throws.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", LOCAL_SOCKS5_PORT).close() }
    }

    @Test
    fun disconnectActionTearsDownAndStopsTheService() {
        val service = startConnected()
        awaitStatus(VpnStatus.CONNECTED)
        val disconnect = Intent(context, WellaNexVpnService::class.java).setAction(WellaNexVpnService.ACTION_DISCONNECT)
        // A second start command, with start id 2, carries the disconnect action to the running
        // service.
        service.withIntent(disconnect).startCommand(0, 2)
        assertEquals("连接已断开。", awaitStatus(VpnStatus.DISCONNECTED).message)
        // The service must stop itself, not only report DISCONNECTED.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun startWithoutStoredTransportEndsInError() {
        // No grant is saved before starting, so the service finds no transport.
        val service = Robolectric.buildService(WellaNexVpnService::class.java).create().startCommand(0, 1)
        val runtime = awaitStatus(VpnStatus.ERROR)
        assertEquals(false to "未找到连接配置，请重新连接。", runtime.connected to runtime.message)
        service.destroy()
    }
}
