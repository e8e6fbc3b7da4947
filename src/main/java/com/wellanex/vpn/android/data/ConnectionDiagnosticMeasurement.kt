/*
 * Holds one connection diagnostic result: throughput, latency, sample byte count, sample
 * timestamps and per-stage error text, with every field defaulted so any subset can be supplied.
 */
package com.wellanex.vpn.android.data

/**
 * As a data class, copy with named arguments updates one stage's fields and leaves the rest
 * unchanged.
 */
data class ConnectionDiagnosticMeasurement(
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
    val note: String = ""
)
