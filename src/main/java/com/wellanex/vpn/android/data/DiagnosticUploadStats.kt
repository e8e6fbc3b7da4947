/*
 * Immutable record of one diagnostic upload: Int sizes for each part, runtime status and connected
 * flag, plus per-field stats.
 */
package com.wellanex.vpn.android.data

internal data class DiagnosticUploadStats(
    val recordId: Long,
    val requestBodyChars: Int,
    val clientContextChars: Int,
    val serverSnapshotChars: Int,
    val runtimeStatus: String,
    val runtimeConnected: Boolean,
    val runtimeMessageChars: Int,
    val debugLogChars: Int,
    val crashLogChars: Int,
    val fields: List<DiagnosticFieldStats>
)
