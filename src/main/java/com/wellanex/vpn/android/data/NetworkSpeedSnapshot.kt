/*
 * Speed-test result: each measurement is nullable, and both epoch-millisecond timestamps default
 * to 0L when unset.
 */
package com.wellanex.vpn.android.data

data class NetworkSpeedSnapshot(
    val localBandwidthMbps: Double? = null,
    val downloadMbps: Double? = null,
    val latencyMs: Long? = null,
    val actualAccessMbps: Double? = null,
    val actualAccessSampleBytes: Long? = null,
    val actualAccessTarget: String = "谷歌静态样本",
    val actualAccessSampledAtEpochMs: Long = 0L,
    val sampledAtEpochMs: Long = 0L,
    val note: String = "",
)
