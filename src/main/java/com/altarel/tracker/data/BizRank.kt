/*
 * Carries one business's sales, costs, withdrawals and net totals.
 */
package com.altarel.tracker.data

data class BizRank(
    val id: String,
    val name: String,
    val sales: Double,
    val costs: Double,
    val withdrawals: Double,
    val net: Double
)
