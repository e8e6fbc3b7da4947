/*
 * Immutable invite summary: code, two counts and the invited user list.
 */
package com.wellanex.vpn.android.data

data class InvitationSnapshot(
    val inviteCode: String,
    val invitedCount: Int,
    val qualifiedCount: Int,
    val invitedUsers: List<InvitedUserSnapshot>
)
