/*
 * Builds a click handler that passes the captured route to onNavigate.
 */
package com.wellanex.vpn.android.ui.screens

internal fun routeNavigationClick(onNavigate: (Route) -> Unit, route: Route): () -> Unit {
    return { onNavigate(route) }
}
