package com.altarel.tracker.data

/** A recipe line: one inventory item and its quantity. */
data class RecipeLine(
    val itemId: String,
    val qty: Double,
    val name: String = "",
)
