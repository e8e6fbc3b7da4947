/*
 * Writes each value it receives into the purchasePlan state as-is, replacing the previous plan.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPurchasePlan(
    private val purchasePlan: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        purchasePlan.value = value
    }
}
