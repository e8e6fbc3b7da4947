/*
 * Loads the native tunnel library when the class is first initialized, then forwards start, stop
 * and stats calls to its JNI functions; stats may be null.
 */
package com.wellanex.vpn.android

class TProxyService {
    companion object {
        init {
            System.loadLibrary("hev-socks5-tunnel")
        }
    }

    fun start(configPath: String, fd: Int) {
        TProxyStartService(configPath, fd)
    }

    fun stop() {
        TProxyStopService()
    }

    fun stats(): LongArray? = TProxyGetStats()

    private external fun TProxyStartService(configPath: String, fd: Int)

    private external fun TProxyStopService()

    private external fun TProxyGetStats(): LongArray?
}
