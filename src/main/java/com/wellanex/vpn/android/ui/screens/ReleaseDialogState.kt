/*
 * Holds the release dialog's display values; the defaults describe a hidden dialog in the
 * AVAILABLE phase with zero bytes and an unknown total and percent.
 */
package com.wellanex.vpn.android.ui.screens

internal data class ReleaseDialogState(
    val visible: Boolean = false,
    val phase: ReleaseDialogPhase = ReleaseDialogPhase.AVAILABLE,
    val title: String = "",
    val message: String = "",
    val version: String = "",
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val progressPercent: Int? = null,
)
