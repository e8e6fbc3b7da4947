/*
 * Click handler that passes "ALIPAY" to the payment-method callback when invoked.
 */
package com.wellanex.vpn.android.ui.screens

internal class PaymentAlipayClick(private val onPaymentMethodChange: (String) -> Unit) : () -> Unit {
    override fun invoke() = onPaymentMethodChange("ALIPAY")
}
