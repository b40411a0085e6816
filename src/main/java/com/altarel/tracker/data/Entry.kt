/*
 * Immutable record of one business entry: sales, cost and withdrawal totals beside its sold-item
 * and expense-line lists.
 */
package com.altarel.tracker.data

import java.util.Date

/**
 * The five trailing fields default to null, so callers may leave them out.
 */
data class Entry(
    val id: String,
    val businessId: String,
    val date: Date,
    val entryType: String,
    val sales: Double,
    val totalCosts: Double,
    val personalWithdrawals: Double,
    val itemsSold: List<SoldItem>,
    val expenses: List<ExpenseLine>,
    val producedItemName: String? = null,
    val producedQty: Double? = null,
    val producedItemId: String? = null,
    val relatedReceivableId: String? = null,
    val createdAt: Date? = null
)
