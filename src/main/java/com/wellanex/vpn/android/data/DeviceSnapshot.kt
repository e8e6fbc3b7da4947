/*
 * Immutable record of a device's name, platform and fingerprint string.
 */
package com.wellanex.vpn.android.data

data class DeviceSnapshot(
    val deviceName: String,
    val platform: String,
    val deviceFingerprint: String,
)
