/*
 * Holds one VPN state reading with status, message, debug and crash logs, and a numeric update
 * time.
 */
package com.wellanex.vpn.android.data

data class VpnRuntimeSnapshot(
    val connected: Boolean,
    val status: VpnStatus,
    val message: String,
    val debugLog: String,
    val crashLog: String,
    val updatedAt: Long
)
