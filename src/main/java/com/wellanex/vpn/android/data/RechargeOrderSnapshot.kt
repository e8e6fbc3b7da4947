/*
 * Immutable recharge order value pairing plan, payment method and status codes with labels; id,
 * transaction reference and both remarks may be null.
 */
package com.wellanex.vpn.android.data

data class RechargeOrderSnapshot(
    val id: Long?,
    val plan: String,
    val planLabel: String,
    val quantity: Int,
    val paymentMethod: String,
    val paymentMethodLabel: String,
    val totalAmount: String,
    val transactionReference: String?,
    val customerRemark: String?,
    val status: String,
    val statusLabel: String,
    val adminRemark: String?,
    val createdAt: String,
    val processedAt: String
)
