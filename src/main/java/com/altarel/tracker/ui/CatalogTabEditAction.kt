/*
 * Invoking it stores the given item in the shared editing state, then sets showItem to true, in
 * that order.
 */
package com.altarel.tracker.ui

import androidx.compose.runtime.MutableState
import com.altarel.tracker.data.InventoryItem

internal class CatalogTabEditAction(
    private val item: InventoryItem,
    private val editing: MutableState<InventoryItem?>,
    private val showItem: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        editing.value = item
        showItem.value = true
    }
}
