package com.altarel.tracker.data

import java.util.Date

/** The computed business report for a period. */
data class ReportData(
    val period: ReportPeriod,
    val start: Date,
    val end: Date,
    val sales: Double,
    val costs: Double,
    val gross: Double,
    val withdrawals: Double,
    val net: Double,
    val margin: Double,
    val saleCount: Int,
    val expenseRows: List<Pair<String, Double>>,
    val topItems: List<TopItem>,
    val hasData: Boolean,
)
