/*
 * Route action that forwards whichever route the caller passes to navigateTo, along with the
 * shared error state.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateRouteFallbackAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : (Route) -> Unit {
    override fun invoke(nextRoute: Route) {
        navigateTo(errorState, routeState, nextRoute)
    }
}
