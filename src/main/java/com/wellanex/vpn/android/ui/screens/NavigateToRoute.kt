/*
 * Wraps navigateTo as a one-argument callback, so the caller chooses the destination route at
 * invocation time.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateToRoute(
    private val error: MutableState<String>,
    private val route: MutableState<Route>
) : (Route) -> Unit {
    override fun invoke(nextRoute: Route) {
        navigateTo(error, route, nextRoute)
    }
}
