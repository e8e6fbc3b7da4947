/*
 * Immutable activity entry: nullable id, title, content, pinned flag and publishedAt text.
 */
package com.wellanex.vpn.android.data

data class MarketingActivitySnapshot(
    val id: Long?,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val publishedAt: String
)
