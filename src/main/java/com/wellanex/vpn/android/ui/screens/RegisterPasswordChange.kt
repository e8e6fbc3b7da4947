/*
 * Text-change callback that writes each edit of the password field straight into its shared state.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class RegisterPasswordChange(
    private val registerPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        registerPassword.value = value
    }
}
