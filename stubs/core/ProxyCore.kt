/*
 * Stand-in for the proxy core, the client of the node's protocol, which cannot be had here.
 * It serves SOCKS5 (no auth, CONNECT; IPv4, domain and IPv6 targets) on 127.0.0.1:<port> and
 * relays each connection straight to its target, where the real core would carry it to the node
 * named by the transport it was started with.
 */
package com.wellanex.vpn.stubs

import com.wellanex.vpn.android.data.TransportSnapshot
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ProxyCore(val transport: TransportSnapshot) {
    private var server: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    fun start(port: Int) {
        val listener = ServerSocket()
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        server = listener
        thread(name = "proxy-core-accept", isDaemon = true) {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                sockets += client
                thread(name = "proxy-core-conn", isDaemon = true) { serve(client) }
            }
        }
    }

    fun stop() {
        server?.close()
        server = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }

    private fun serve(client: Socket) {
        var target: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (0.toByte() !in methods) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                return
            }
            output.write(byteArrayOf(5, 0))
            val request = ByteArray(4).also { input.readFully(it) }
            val host = when (request[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                else -> return reply(output, 8)
            }
            val port = input.readUnsignedShort()
            if (request[1].toInt() != 1) return reply(output, 7)
            target = runCatching { Socket().apply { connect(InetSocketAddress(host, port), 10_000) } }
                .getOrElse { return reply(output, 5) }
            sockets += target
            reply(output, 0)
            val back = thread(name = "proxy-core-relay", isDaemon = true) {
                pump(target.getInputStream(), output)
                runCatching { client.shutdownOutput() }
            }
            pump(input, target.getOutputStream())
            runCatching { target.shutdownOutput() }
            back.join()
        } catch (_: Exception) {
        } finally {
            listOfNotNull(client, target).forEach { sockets -= it; runCatching { it.close() } }
        }
    }

    /** Replies with the given code and an unspecified IPv4 bound address. */
    private fun reply(output: OutputStream, code: Int) {
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
    }

    private fun pump(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to) }
    }
}
