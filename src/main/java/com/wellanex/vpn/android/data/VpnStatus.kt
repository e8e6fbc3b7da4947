/*
 * Lists six states a VPN connection can report, including an error state.
 */
package com.wellanex.vpn.android.data

enum class VpnStatus {
    READY,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR,
}
