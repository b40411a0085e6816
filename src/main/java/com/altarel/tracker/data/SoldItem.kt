/*
 * Records one sold line with a price and a Double quantity, allowing fractions.
 */
package com.altarel.tracker.data

data class SoldItem(
    val itemId: String,
    val name: String,
    val price: Double,
    val qty: Double,
)
