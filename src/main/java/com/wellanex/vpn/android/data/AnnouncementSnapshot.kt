/*
 * Holds one announcement; its id may be null, publication time is text.
 */
package com.wellanex.vpn.android.data

data class AnnouncementSnapshot(
    val id: Long?,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val publishedAt: String
)
