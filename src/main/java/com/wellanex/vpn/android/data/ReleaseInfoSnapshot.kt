/*
 * Holds one release's brand, page, publish time, notes and channel, with optional Windows and
 * Android assets that may each be null.
 */
package com.wellanex.vpn.android.data

data class ReleaseInfoSnapshot(
    val brandName: String,
    val pageUrl: String,
    val publishedAt: String,
    val notes: List<String>,
    val channel: String,
    val windows: ReleaseAssetSnapshot?,
    val android: ReleaseAssetSnapshot?
)
