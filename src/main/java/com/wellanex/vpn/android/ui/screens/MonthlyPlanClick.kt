/*
 * Builds a click handler that always reports the plan string MONTHLY.
 */
package com.wellanex.vpn.android.ui.screens

fun monthlyPlanClick(onPlanChange: (String) -> Unit): () -> Unit {
    return { onPlanChange("MONTHLY") }
}
