/*
 * Immutable release asset value; build, size and sha256 may be null.
 */
package com.wellanex.vpn.android.data

data class ReleaseAssetSnapshot(
    val version: String,
    val build: Long?,
    val downloadUrl: String,
    val sizeBytes: Long?,
    val sha256: String?
)
