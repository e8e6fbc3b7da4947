package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Forwards the chosen route to navigateTo together with the shared error state.
 * Like NavigateHomeClick, except that the caller supplies the target route.
 */
internal class NavigateRouteAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : (Route) -> Unit {
    override fun invoke(nextRoute: Route) {
        navigateTo(errorState, routeState, nextRoute)
    }
}
