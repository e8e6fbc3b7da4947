/*
 * Callback object that clears the shared error message and then sets the route state to the login
 * screen.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class ReturnToLoginAction(
    private val errorState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        errorState.value = ""
        routeState.value = Route.LOGIN
    }
}
