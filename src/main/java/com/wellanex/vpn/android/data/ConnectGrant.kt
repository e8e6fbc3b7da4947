/*
 * Immutable grant pairing a session id and mode with transport details.
 */
package com.wellanex.vpn.android.data

data class ConnectGrant(
    val sessionId: String,
    val mode: String,
    val nodeKey: String? = null,
    val nodeName: String? = null,
    val transport: TransportSnapshot,
)
