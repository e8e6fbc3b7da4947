/*
 * Immutable node value, equal to another whenever all four fields match.
 */
package com.wellanex.vpn.android.data

data class NodeSnapshot(
    val nodeKey: String,
    val displayName: String,
    val regionLabel: String,
    val isDefault: Boolean
)
