/*
 * Immutable row for one invited user, in which both id and displayPrizeAmount may be null.
 */
package com.wellanex.vpn.android.data

data class InvitedUserSnapshot(
    val id: Long?,
    val username: String,
    val inviteCode: String,
    val status: String,
    val statusLabel: String,
    val registeredAt: String,
    val rechargedAt: String,
    val displayPrizeAmount: String?,
    val note: String
)
