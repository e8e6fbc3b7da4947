package com.wellanex.vpn.android.ui.screens

/**
 * Screens to navigate between; private, so visible only in this file.
 */
private enum class Route {
    LOGIN,
    REGISTER,
    HOME,
    PURCHASE,
    DEVICES,
    FEEDBACK,
    PROFILE,
}
