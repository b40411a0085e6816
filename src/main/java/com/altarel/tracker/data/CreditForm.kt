/*
 * Captures a credit sale: customer name, phone, amount and items sold.
 */
package com.altarel.tracker.data

data class CreditForm(
    val customerName: String,
    val phone: String,
    val amount: Double,
    val items: List<SoldItem>
)
