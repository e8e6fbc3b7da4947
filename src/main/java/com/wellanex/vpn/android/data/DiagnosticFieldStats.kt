package com.wellanex.vpn.android.data

/**
 * Top-level private, so it is usable only inside this file.
 */
private data class DiagnosticFieldStats(
    val name: String,
    val originalChars: Int,
    val trimmed: Boolean,
)
