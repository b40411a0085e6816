/*
 * Builds the expense part of an entry form inside a Compose column: a category picker, an amount
 * field, an optional restock block, an add button and the list of expenses added so far. All input
 * values and the expense list are held in state objects passed in by the caller, so the caller
 * owns the data and reads the final list. The add button validates the inputs and appends an
 * ExpenseLine to that list. It then clears the amount, description and restock inputs but leaves
 * the chosen category as it was.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.ExpenseLine
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.Money

@Composable
internal fun ColumnScope.ExpenseSection(
    categories: List<String>,
    stocked: List<InventoryItem>,
    vm: AppViewModel,
    expenses: SnapshotStateList<ExpenseLine>,
    expCategory: MutableState<String>,
    expCustom: MutableState<String>,
    expAmount: MutableState<String>,
    restock: MutableState<Boolean>,
    restockItem: MutableState<InventoryItem?>,
    restockQty: MutableState<String>
) {
    PickerField(
        "Category",
        categories,
        expCategory.value,
        { it },
        { expCategory.value = it },
        null
    )
    // The description field appears only for the "Other" category, and its text is used only when
    // that category is still selected at add time.
    if (expCategory.value == "Other") {
        OutlinedTextField(
            expCustom.value,
            { expCustom.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Describe the expense") },
            singleLine = true
        )
    }
    OutlinedTextField(
        expAmount.value,
        { expAmount.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Amount") },
        keyboardOptions = decimal,
        singleLine = true
    )
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Switch(restock.value, { restock.value = it })
        Text("  This expense restocks an item", fontSize = 13.sp)
    }
    // Turning the switch off hides the restock inputs but keeps their values; they are read only
    // while the switch is on.
    if (restock.value) {
        PickerField(
            "Item restocked",
            stocked,
            restockItem.value,
            { "${it.name}  (${trimNum(it.stock ?: 0.0)} in stock)" },
            { restockItem.value = it },
            null
        )
        OutlinedTextField(
            restockQty.value,
            { restockQty.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Quantity restocked") },
            keyboardOptions = decimal,
            singleLine = true
        )
    }
    OutlinedButton(
        {
            // Empty or non-numeric text, such as "12,5", becomes null and is rejected by the check
            // below.
            val amt = expAmount.value.toDoubleOrNull()
            // A blank description falls back to the literal category "Other"; a non-blank one is
            // trimmed, so " Fuel " becomes "Fuel".
            val category: String =
                if (expCategory.value == "Other" && expCustom.value.isNotBlank()) expCustom.value.trim() else expCategory.value
            // Zero and negative amounts fail this check, so "0" or "-3" shows the amount toast.
            if (amt != null && !(amt <= 0)) {
                if (restock.value) {
                    val qty = restockQty.value.toDoubleOrNull()
                    val ri = restockItem.value
                    // Returning early leaves every field untouched, so the user can complete the
                    // restock details and press add again.
                    if (ri == null || qty == null || qty <= 0) {
                        vm.toast("Pick the item and quantity restocked.")
                        return@OutlinedButton
                    }
                    // The item name is stored on the line with the id and quantity, so the list
                    // below can display it without looking the item up.
                    expenses.add(ExpenseLine(category, amt, ri.id, qty, ri.name))
                } else expenses.add(ExpenseLine(category, amt))
                expAmount.value = ""
                expCustom.value = ""
                restockQty.value = ""
                restockItem.value = null
                restock.value = false
            } else vm.toast("Enter an expense amount.")
        },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("+ Add expense") }
    )
    // Each row removes its own expense by its position in the list; because the list is a snapshot
    // state list, changing it recomposes this section.
    expenses.forEachIndexed { i, e ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(e.category, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Only lines created with restock details carry a quantity, so plain expenses show
                // just their category.
                if (e.restockQty != null) {
                    Text("Restock: ${trimNum(e.restockQty)} x ${e.restockItemName ?: ""}", color = Gray500, fontSize = 11.sp)
                }
            }
            Text(Money.ksh(e.amount), color = Red700, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            IconButton(
                { expenses.removeAt(i) },
                content = { Text("✕", color = Red700, fontWeight = FontWeight.Bold) })
        }
    }
}
