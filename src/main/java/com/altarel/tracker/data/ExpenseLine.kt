/*
 * One categorized expense amount whose restock fields are optional and default to null.
 */
package com.altarel.tracker.data

data class ExpenseLine(
    val category: String,
    val amount: Double,
    val restockItemId: String? = null,
    val restockQty: Double? = null,
    val restockItemName: String? = null
)
