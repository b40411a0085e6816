/*
 * Immutable item for a business; stock is nullable, recipe defaults to empty and cogs to null.
 */
package com.altarel.tracker.data

data class InventoryItem(
    val id: String,
    val businessId: String,
    val name: String,
    val price: Double,
    val stock: Double?,
    val itemType: String,
    val recipe: List<RecipeLine> = emptyList(),
    val cogs: Double? = null
)
