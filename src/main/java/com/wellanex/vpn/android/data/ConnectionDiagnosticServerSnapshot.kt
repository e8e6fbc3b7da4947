/*
 * Holds a server's measured throughput and latency to Google, with sample time and note; either
 * reading may be null.
 */
package com.wellanex.vpn.android.data

data class ConnectionDiagnosticServerSnapshot(
    val serverToGoogleMbps: Double? = null,
    val serverToGoogleLatencyMs: Long? = null,
    val sampledAtEpochMs: Long = 0L,
    val note: String = "",
)
