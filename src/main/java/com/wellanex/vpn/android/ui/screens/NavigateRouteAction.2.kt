package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Like NavigateHomeClick, except that the caller supplies the target route.
 */
private class NavigateRouteAction(
    private val error: MutableState<String>,
    private val route: MutableState<Route>,
) : (Route) -> Unit {
    override fun invoke(nextRoute: Route) {
        navigateTo(error, route, nextRoute)
    }
}
