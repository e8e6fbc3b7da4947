package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class registerPasswordChange(
    private val registerPassword: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the input unchanged. The password is also sent untrimmed.
     */
    override fun invoke(it: String) {
        registerPassword.value = it
    }
}
