package com.wellanex.vpn.android.ui.screens

/**
 * Screens to navigate between.
 */
internal enum class Route {
    LOGIN,
    REGISTER,
    HOME,
    PURCHASE,
    DEVICES,
    FEEDBACK,
    PROFILE,
}
