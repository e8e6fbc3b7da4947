package com.wellanex.vpn.android.data

/**
 * Internal, so DiagnosticUploadStats can list it.
 */
internal data class DiagnosticFieldStats(
    val name: String,
    val originalChars: Int,
    val trimmed: Boolean,
)
