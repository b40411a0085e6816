/*
 * Renders two equal-width buttons side by side above the catalog. The add button clears the shared
 * editing state before it raises showItem, so the flag goes up with no item selected.
 * CatalogTabEditAction, by contrast, sets an item first. The produce button checks the list for a
 * finished item before it raises showProduce.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.InventoryItem

internal class CatalogTabRow(
    private val list: List<InventoryItem>,
    private val model: AppViewModel,
    private val editing: MutableState<InventoryItem?>,
    private val showItem: MutableState<Boolean>,
    private val showProduce: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
            Button(
                onClick = remember {
                    {
                        // Clearing editing first matters. Otherwise an item left there by an
                        // earlier edit would still be set when showItem turns true.
                        editing.value = null
                        showItem.value = true
                    }
                },
                modifier = Modifier.weight(1.0f),
                content = { Text("+ Add Catalog Item") }
            )
            OutlinedButton(
                onClick = remember(list, model) { { produceAction(list, model) } },
                modifier = Modifier.weight(1.0f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Purple600),
                content = { Text("Produce Item") }
            )
        }
    }

    // Opens the produce dialog only when the catalog holds at least one finished good.
    private fun produceAction(list: List<InventoryItem>, model: AppViewModel) {
        // The match is on the exact string "finished". An empty list, or one holding only other
        // types, leads to the toast.
        if (list.any { it.itemType == "finished" }) {
            showProduce.value = true
        } else {
            model.toast("No 'Produced Goods' in catalog. Add one first.")
        }
    }
}
