/*
 * Private, file-only callback with the same effect: it clears the error text and routes to login.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

private class ReturnToLoginAltAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        errorState.value = ""
        routeState.value = Route.LOGIN
    }
}
