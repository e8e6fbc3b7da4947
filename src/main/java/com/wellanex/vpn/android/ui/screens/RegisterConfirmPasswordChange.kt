/*
 * Text-change callback that stores each new confirm-password input in the shared state, with no
 * trimming or checks.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class RegisterConfirmPasswordChange(
    private val registerConfirmPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        registerConfirmPassword.value = value
    }
}
