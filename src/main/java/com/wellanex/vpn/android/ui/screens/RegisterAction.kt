/*
 * Click handler that clears any shown error, then switches the route state to the registration
 * screen.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class RegisterAction(
    private val error: MutableState<String>,
    private val route: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        error.value = ""
        route.value = Route.REGISTER
    }
}
