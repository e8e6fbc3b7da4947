/*
 * Home-route action passing the shared error and route state to navigateTo; its body matches
 * NavigateHomeAction.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateHomeFallbackAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        navigateTo(errorState, routeState, Route.HOME)
    }
}
