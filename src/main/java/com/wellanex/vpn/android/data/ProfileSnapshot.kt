/*
 * Immutable profile value; membershipExpiresAt is its only nullable field, so every other field is
 * always set.
 */
package com.wellanex.vpn.android.data

data class ProfileSnapshot(
    val userId: Long,
    val username: String,
    val membershipTier: String,
    val membershipLabel: String,
    val speedMinMbps: Double,
    val speedMaxMbps: Double,
    val membershipExpiresAt: String?,
    val status: String
)
