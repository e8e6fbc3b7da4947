/*
 * Holds two non-null contact strings and a prompt as an immutable value.
 */
package com.wellanex.vpn.android.data

data class SupportContactSnapshot(
    val qq: String,
    val qqGroup: String,
    val prompt: String
)
