package com.altarel.tracker.data

/** Multi-business portfolio rollup for the active range. */
data class Portfolio(
    val sales: Double,
    val costs: Double,
    val withdrawals: Double,
    val net: Double,
    val ranking: List<BizRank>,
)
