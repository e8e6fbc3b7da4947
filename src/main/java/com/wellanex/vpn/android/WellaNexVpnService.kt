package com.wellanex.vpn.android

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.LOCAL_SOCKS5_PORT
import com.wellanex.vpn.android.data.VpnStatus
import com.wellanex.vpn.stubs.ProxyCore
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WellaNexVpnService : VpnService() {
    // One worker runs every start and stop in order and the keep-alive of the runtime state.
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "vpn-service").apply { isDaemon = true }
    }
    private var core: ProxyCore? = null
    private var tun: ParcelFileDescriptor? = null
    private var tunnel: TProxyService? = null
    private var keepAlive: ScheduledFuture<*>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            worker.execute { disconnect() }
            stopSelf()
        } else {
            worker.execute { connect() }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        worker.execute {
            log("VPN 权限已被撤销")
            disconnect()
        }
        super.onRevoke()
    }

    override fun onDestroy() {
        worker.execute { disconnect() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect() {
        // A start while connected (another node, say) reconnects with the stored transport.
        if (core != null) teardown()
        try {
            val transport = AppPrefs.getTransport(this) ?: throw StartFailure("未找到连接配置，请重新连接。")
            log("启动代理核心：${transport.serverHost}:${transport.serverPort}，本地 SOCKS5 端口 $LOCAL_SOCKS5_PORT")
            core = ProxyCore(transport).also { it.start(LOCAL_SOCKS5_PORT) }
            log("建立 VPN 接口")
            val established = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(TUN_MTU)
                .addAddress(TUN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(TUN_DNS)
                // The core's own connections to the node must not loop back into the tunnel.
                .addDisallowedApplication(packageName)
                .establish() ?: throw StartFailure("系统未授予 VPN 权限，请重新连接。")
            tun = established
            val config = File(filesDir, "tunnel.yml")
            config.writeText(
                """
                |tunnel:
                |  mtu: $TUN_MTU
                |  ipv4: $TUN_ADDRESS
                |socks5:
                |  port: $LOCAL_SOCKS5_PORT
                |  address: 127.0.0.1
                |mapdns:
                |  address: $TUN_DNS
                |  port: 53
                |  network: 100.64.0.0
                |  netmask: 255.192.0.0
                |""".trimMargin()
            )
            log("启动隧道：${config.path}，fd=${established.fd}")
            tunnel = TProxyService().also { it.start(config.path, established.fd) }
            AppPrefs.updateVpnState(this, connected = true, status = VpnStatus.CONNECTED, message = "已连接。")
            log("已连接")
            keepAlive = worker.scheduleWithFixedDelay(
                { runCatching { AppPrefs.touchVpnState(this) } },
                KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS
            )
        } catch (error: Throwable) {
            teardown()
            val message = (error as? StartFailure)?.message
                ?: "安卓隧道启动失败：${error.message ?: error.javaClass.simpleName}"
            log(message)
            AppPrefs.updateVpnState(this, connected = false, status = VpnStatus.ERROR, message = message)
            stopSelf()
        }
    }

    private fun disconnect() {
        if (core == null) return
        teardown()
        AppPrefs.updateVpnState(this, connected = false, status = VpnStatus.DISCONNECTED, message = "连接已断开。")
        log("连接已断开")
    }

    // Stops what was started, in reverse order; the tunnel's reader ends before its descriptor closes.
    private fun teardown() {
        keepAlive?.cancel(false)
        keepAlive = null
        runCatching { tunnel?.stop() }
        tunnel = null
        runCatching { tun?.close() }
        tun = null
        core?.stop()
        core = null
    }

    private fun log(line: String) {
        runCatching { AppPrefs.appendVpnDebugLog(this, "VPN 服务：$line") }
    }

    private class StartFailure(message: String) : Exception(message)

    companion object {
        // The system keeps a VPN service bound while its interface is up, so stopService alone
        // does not reach onDestroy on a device; a start with this action disconnects.
        const val ACTION_DISCONNECT = "com.wellanex.vpn.android.action.DISCONNECT"
        private const val TUN_MTU = 1500
        private const val TUN_ADDRESS = "198.18.0.1"
        private const val TUN_DNS = "198.18.0.2"
        private const val KEEP_ALIVE_SECONDS = 30L
    }
}
