/*
 * Runs the Alipay QR save only for "ALIPAY"; any other method string, even an unknown one, saves
 * the WeChat QR.
 */
package com.wellanex.vpn.android.ui.screens

internal class SaveQrClick(
    private val selectedPaymentMethod: String,
    private val onSaveAlipayQr: () -> Unit,
    private val onSaveWeChatQr: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectedPaymentMethod == "ALIPAY") onSaveAlipayQr() else onSaveWeChatQr()
    }
}
