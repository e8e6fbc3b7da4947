/*
 * Writes each value it receives into the password state, replacing the previous one unchanged.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPasswordHandler(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
    }
}
