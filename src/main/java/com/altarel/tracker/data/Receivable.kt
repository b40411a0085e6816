package com.altarel.tracker.data

import java.util.Date

/** An outstanding credit/debt. */
data class Receivable(
    val id: String,
    val businessId: String,
    val customerName: String,
    val customerPhone: String,
    val itemDescription: String,
    val amount: Double,
    val isPaid: Boolean,
    val date: Date?,
    val itemsSold: List<SoldItem>,
)
