/*
 * Click action that sends navigation to the home route through navigateTo with the shared error
 * state.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateHomeAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        navigateTo(errorState, routeState, Route.HOME)
    }
}
