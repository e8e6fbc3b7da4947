/*
 * Wraps navigateTo as a no-argument callback that moves the shared route state to PURCHASE.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class NavigateToPurchase(
    private val error: MutableState<String>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() {
        navigateTo(error, route, Route.PURCHASE)
    }
}
