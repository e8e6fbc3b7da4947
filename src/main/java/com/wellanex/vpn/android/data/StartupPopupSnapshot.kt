/*
 * Holds startup popup title, content, an enabled flag and an update-time string.
 */
package com.wellanex.vpn.android.data

data class StartupPopupSnapshot(
    val title: String,
    val content: String,
    val enabled: Boolean,
    val updatedAt: String
)
