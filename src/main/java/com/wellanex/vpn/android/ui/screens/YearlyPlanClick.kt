/*
 * Builds a click handler that always reports the plan string YEARLY.
 */
package com.wellanex.vpn.android.ui.screens

fun yearlyPlanClick(onPlanChange: (String) -> Unit): () -> Unit {
    return { onPlanChange("YEARLY") }
}
