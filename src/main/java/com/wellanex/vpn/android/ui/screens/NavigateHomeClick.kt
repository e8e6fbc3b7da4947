/*
 * Click callback that goes to HOME through navigateTo, passing it the error and route states.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateHomeClick(
    private val error: MutableState<String>,
    private val route: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        navigateTo(error, route, Route.HOME)
    }
}
