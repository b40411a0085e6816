package com.altarel.tracker.data

/** Dashboard figures for one business and range, built by [Calc.kpis]. */
data class Kpis(
    val salesAccrual: Double,
    val costs: Double,
    val grossProfit: Double,
    val withdrawals: Double,
    val profit: Double,
    val receivables: Double,
    val trueProfit: Double,
    val purchases: Double = 0.0,
    val cogs: Double = 0.0,
    val discounts: Double = 0.0,
)
