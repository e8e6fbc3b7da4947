/*
 * Names four phases of the release dialog: available, downloading, completed or failed.
 */
package com.wellanex.vpn.android.ui.screens

internal enum class ReleaseDialogPhase {
    AVAILABLE,
    DOWNLOADING,
    COMPLETED,
    FAILED,
}
