package com.wellanex.vpn.android.data

/**
 * Host, port, token and insecure are required; every other transport setting is nullable.
 */
data class TransportSnapshot(
    val serverHost: String,
    val serverPort: Int,
    val authToken: String,
    val sni: String?,
    val insecure: Boolean,
    val pinSha256: String?,
    val obfsType: String?,
    val obfsPassword: String?,
    val bandwidthUp: String?,
    val bandwidthDown: String?
)
