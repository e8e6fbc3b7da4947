/*
 * Feedback entry; id and admin reply nullable, timestamps kept as strings.
 */
package com.wellanex.vpn.android.data

data class FeedbackSnapshot(
    val id: Long?,
    val title: String,
    val content: String,
    val status: String,
    val adminReply: String?,
    val createdAt: String,
    val updatedAt: String,
)
