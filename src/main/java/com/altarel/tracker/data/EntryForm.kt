/*
 * Immutable set of entry values with no id or business attached.
 */
package com.altarel.tracker.data

import java.util.Date

data class EntryForm(
    val date: Date,
    val sales: Double,
    val items: List<SoldItem>,
    val expenses: List<ExpenseLine>,
    val withdrawals: Double
)
