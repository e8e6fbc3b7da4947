/*
 * Holds a release page address, a feed address and a channel name as an immutable data class with
 * value equality.
 */
package com.wellanex.vpn.android.data

data class ReleaseCenterSnapshot(
    val pageUrl: String,
    val feedUrl: String,
    val channel: String
)
