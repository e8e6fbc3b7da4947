/*
 * Click handler that passes "WECHAT" to the payment-method callback when invoked.
 */
package com.wellanex.vpn.android.ui.screens

internal class PaymentWeChatClick(private val onPaymentMethodChange: (String) -> Unit) : () -> Unit {
    override fun invoke() = onPaymentMethodChange("WECHAT")
}
