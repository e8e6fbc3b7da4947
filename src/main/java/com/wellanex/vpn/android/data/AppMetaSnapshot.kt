/*
 * Groups brand name, purchase contact, release center, startup popup and announcements into one
 * value.
 */
package com.wellanex.vpn.android.data

data class AppMetaSnapshot(
    val brandName: String,
    val purchaseContact: SupportContactSnapshot,
    val releaseCenter: ReleaseCenterSnapshot,
    val startupPopup: StartupPopupSnapshot,
    val announcements: List<AnnouncementSnapshot>
)
