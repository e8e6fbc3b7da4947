/*
 * Text-change callback that stores the raw username input; trimming is left to registerResult.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class RegisterUsernameChange(
    private val registerUsername: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        registerUsername.value = value
    }
}
