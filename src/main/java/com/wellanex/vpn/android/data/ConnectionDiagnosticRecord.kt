/*
 * Describes one diagnosed connection attempt: the node used, epoch-millisecond timestamps for
 * start, connect and end, the outcome, measured speed and timed samples, plus a manual label, note
 * and upload time.
 */
package com.wellanex.vpn.android.data

/**
 * Fields for stages not yet reached default to null, and the status defaults to CONNECTING.
 */
data class ConnectionDiagnosticRecord(
    val id: Long,
    val mode: String,
    val nodeKey: String?,
    val nodeName: String,
    val nodeRegionLabel: String,
    val startedAtEpochMs: Long,
    val connectedAtEpochMs: Long? = null,
    val endedAtEpochMs: Long? = null,
    val finalStatus: VpnStatus = VpnStatus.CONNECTING,
    val finalMessage: String = "",
    val connectDurationMs: Long? = null,
    val sessionDurationMs: Long? = null,
    val firstSpeedSnapshot: NetworkSpeedSnapshot? = null,
    val timedSamples: List<ConnectionDiagnosticTimedSample> = emptyList(),
    val manualLabel: ConnectionDiagnosticLabel? = null,
    val manualNote: String = "",
    val uploadedAtEpochMs: Long? = null,
    val clientContextJson: String? = null,
)
