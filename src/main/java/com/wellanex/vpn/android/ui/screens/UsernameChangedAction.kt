/*
 * Text-change callback that writes each new username value straight into the shared state.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class UsernameChangedAction(
    private val usernameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        usernameState.value = value
    }
}
