/*
 * Captures one download reading: status and reason codes, bytes so far, nullable total.
 */
package com.wellanex.vpn.android.ui.screens

internal data class ReleaseDownloadSnapshot(
    val status: Int,
    val reason: Int,
    val downloadedBytes: Long,
    val totalBytes: Long?,
)
