/*
 * Holds one throughput sample, with speed and byte count optional.
 */
package com.wellanex.vpn.android.data

data class ActualAccessProbe(
    val mbps: Double?,
    val sampleBytes: Long?,
    val target: String,
    val sampledAtEpochMs: Long
)
