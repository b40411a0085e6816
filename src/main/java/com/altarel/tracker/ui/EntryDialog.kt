/*
 * Shows a bottom sheet for adding or editing one business's cash-flow entry, covering sales,
 * expenses and personal withdrawals. EntryDialog seeds remembered state from the given entry, or
 * from empty defaults when it is null. It hands that state to the section composables, which
 * change it in place. On save it checks the totals and passes an EntryForm, together with the
 * original entry, to model.saveEntry. syncSales rewrites the sales text from the cart contents.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.BusinessTypes
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.EntryForm
import com.altarel.tracker.data.ExpenseLine
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.SoldItem
import java.util.Date

/**
 * Shared keyboard options that request a decimal-number keypad.
 */
val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)

/**
 * Overwrites whatever is in the sales field with the cart total, so a hand-typed value is lost.
 * For example, items 2.5×4 and 10×1 give 20.0, which trimNum then formats. An empty cart gives
 * 0.0.
 */
fun syncSales(cart: SnapshotStateList<SoldItem>, salesText: MutableState<String>) {
    salesText.value = trimNum(cart.sumOf { it.price * it.qty })
}

/* ---- Add / edit cash-flow event ---- */
@Composable
fun EntryDialog(
    state: UiState,
    business: Business,
    entry: Entry?,
    model: AppViewModel,
    onClose: () -> Unit
) {
    // When adding, the date defaults to the moment the dialog is first composed.
    val date = remember { mutableStateOf(entry?.date ?: Date()) }
    val salesText = remember { mutableStateOf(entry?.sales?.let { trimNum(it) } ?: "") }
    // A stored withdrawal of zero or less leaves the field blank rather than showing a number.
    val withdrawText = remember { mutableStateOf(entry?.personalWithdrawals?.takeIf { it > 0 }?.let { trimNum(it) } ?: "") }

    // The entry's items are copied into a snapshot list once. Edits change only this copy, and the
    // entry itself is untouched until save.
    val cart = remember {
        mutableStateListOf<SoldItem>().also { l -> if (entry != null) l.addAll(entry.itemsSold) }
    }
    val expenses = remember {
        mutableStateListOf<ExpenseLine>().also { l -> if (entry != null) l.addAll(entry.expenses) }
    }

    // Only this business's items that are not of type "raw" can be sold. The list is recomputed on
    // every recomposition.
    val sellable = state.inventory.filter { it.businessId == business.id && it.itemType != "raw" }
    val pickItem = remember { mutableStateOf<InventoryItem?>(null) }
    val pickQty = remember { mutableStateOf("1") }

    // first() throws if the business type has no categories. Because of remember, the first
    // category picked at first composition is kept.
    val categories = BusinessTypes.expenseCategories(business.type)
    val expCategory = remember { mutableStateOf(categories.first()) }
    val expCustom = remember { mutableStateOf("") }
    val expAmount = remember { mutableStateOf("") }
    val restock = remember { mutableStateOf(false) }
    // Unlike sellable, this includes raw items and keeps only those with a non-null stock.
    val stockTypes = state.inventory.filter { it.businessId == business.id && it.stock != null }
    val restockItem = remember { mutableStateOf<InventoryItem?>(null) }
    val restockQty = remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Gray50
    ) {
        // imePadding lifts the content above the keyboard, and the 0.94 height leaves a strip of
        // the screen above the sheet.
        Column(modifier = Modifier.fillMaxHeight(0.94f).imePadding()) {
            // ---- header
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight pushes the close button to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (entry != null) "Edit Cash Flow Event" else "Add Cash Flow Event",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                    Text(business.name, color = Gray500, fontSize = 12.sp)
                }
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, contentDescription = "Close") }
            }

            // The weight gives this scrolling area all the height left under the header.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                DateButton(date.value) { date.value = it }

                // ============ SALES
                SectionCard("Sales") { SaleSection(sellable, cart, pickItem, pickQty, salesText) }

                // ============ EXPENSES
                SectionCard("Business Expenses") {
                    ExpenseSection(categories, stockTypes, model, expenses, expCategory, expCustom, expAmount, restock, restockItem, restockQty)
                }

                // ============ WITHDRAWAL
                SectionCard("Personal Use / Salary") { WithdrawField(withdrawText) }

                // Sales come from the text field, not the cart. A filled cart with a blank sales
                // field therefore counts as zero sales. Unparsable text becomes 0.0.
                Button(
                    onClick = {
                        val sales = salesText.value.toDoubleOrNull() ?: 0.0
                        val withdraw = withdrawText.value.toDoubleOrNull() ?: 0.0
                        val expenseTotal = expenses.sumOf { it.amount }
                        if (sales == 0.0 && withdraw == 0.0 && expenseTotal == 0.0) {
                            // Sales "abc", a blank withdrawal and no expenses give 0, 0 and 0, so
                            // the save is rejected and the sheet stays open.
                            model.toast("Entry must include Sales, Expenses, or Personal Withdrawal.")
                            return@Button
                        }
                        model.saveEntry(
                            EntryForm(
                                date = date.value,
                                sales = sales,
                                items = cart.toList(),
                                expenses = expenses.toList(),
                                withdrawals = withdraw
                            ),
                            entry
                        )
                        onClose()
                    },
                    modifier = Modifier.fillMaxWidth().padding(12.dp).height(50.dp)
                ) {
                    // The label is chosen from the entry passed in, so adding and editing can show
                    // different text.
                    SaveLabel(entry)
                }
            }
        }
    }
}
