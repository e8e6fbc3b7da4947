/*
 * Holds one timed diagnostic sample for a connection stage: scheduled and observed offsets, the
 * runtime VPN state, and speed or latency results for three measurement paths, each with its own
 * error text.
 */
package com.wellanex.vpn.android.data

/**
 * Every property has a default, so the class can be built with no arguments; measurements start as
 * null, and the sample time starts at 0.
 */
data class ConnectionDiagnosticTimedSample(
    val stageKey: String = "",
    val scheduledOffsetMs: Long? = null,
    val observedOffsetMs: Long? = null,
    val offsetSinceStartedMs: Long? = null,
    val sampledAtEpochMs: Long = 0,
    val runtimeConnected: Boolean? = null,
    val runtimeStatus: VpnStatus? = null,
    val runtimeMessage: String = "",
    val localToServerMbps: Double? = null,
    val serverToGoogleMbps: Double? = null,
    val serverToGoogleLatencyMs: Long? = null,
    val serverSampledAtEpochMs: Long? = null,
    val actualAccessMbps: Double? = null,
    val actualAccessSampleBytes: Long? = null,
    val actualAccessTarget: String = "实际访问测速",
    val actualAccessSampledAtEpochMs: Long? = null,
    val localToServerError: String? = null,
    val serverSnapshotError: String? = null,
    val actualAccessError: String? = null,
    val note: String = "",
)
