/*
 * Stand-in for the device's TUN interface, in force for tests and the start command only (listed
 * in src/test/resources/robolectric.properties). Under Robolectric VpnService.Builder.establish()
 * gives no interface, the String overloads of addAddress/addRoute/addDnsServer call an Android-only
 * InetAddress method, and addDisallowedApplication finds no package manager service. Here
 * establish() opens a fresh FIFO read-write, so the tunnel's reads block until it is closed.
 */
package com.wellanex.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val fifo = File.createTempFile("tun", ".fifo").also { it.delete() }
        if (ProcessBuilder("mkfifo", fifo.path).start().waitFor() != 0) throw IOException("mkfifo failed")
        try {
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
        } finally {
            fifo.delete()
        }
    }
}
