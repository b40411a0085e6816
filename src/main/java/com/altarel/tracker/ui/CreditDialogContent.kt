/*
 * Builds and saves the credit form. CreditDialogContent renders fields backed by MutableState
 * holders and a SnapshotStateList cart that the caller owns. CreditSaveButton reads those same
 * holders. Adding or removing a cart line hands the cart and amount state to creditDialogSync,
 * while the amount field stays editable by hand. On click, the save button checks the states and
 * passes a CreditForm, plus the receivable being edited (null for a new one), to the view model
 * before closing.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.altarel.tracker.data.CreditForm
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.SoldItem

/**
 * Validation runs only at click time and reads each state's current value, so typing never
 * triggers a check. A failed check shows a toast and leaves the dialog open with its inputs.
 */
@Composable
internal fun CreditSaveButton(
    cart: SnapshotStateList<SoldItem>,
    amountText: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    vm: AppViewModel,
    editing: Receivable?,
    onClose: () -> Unit,
) {
    TextButton(onClick = remember(vm, editing, onClose) {
        {
            val amt = amountText.value.toDoubleOrNull()
            // The amount must parse and be above zero, so "0", "-5" and "abc" are all rejected. The
            // cart may be empty: a simple debt is just a name and an amount.
            if (name.value.isBlank() || amt == null || amt <= 0.0) {
                vm.toast("Please fill in Customer Name and a valid Amount.")
            } else {
                // Name and phone are trimmed. cart.toList() copies the current lines, so later
                // cart edits do not change the submitted form. editing is passed through
                // unchanged.
                vm.saveCredit(
                    CreditForm(
                        name.value.trim(),
                        phone.value.trim(),
                        amt,
                        cart.toList(),
                    ),
                    editing,
                )
                // The dialog closes only after a valid form has been handed to the view model.
                onClose()
            }
        }
    }) {
        Text("Save Credit", fontWeight = FontWeight.Bold, color = Blue700)
    }
}

/**
 * Content of the credit dialog: an optional saved-customer pick fills in the name and phone,
 * the buyer's name and phone can be typed by hand, and the debt can be a simple amount or
 * built from items added to [cart] (keeps [amountState] synced).
 */
internal class CreditDialogContent(
    private val state: UiState,
    private val editing: Receivable?,
    private val sellable: List<InventoryItem>,
    private val cart: SnapshotStateList<SoldItem>,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val pickState: MutableState<InventoryItem?>,
    private val qtyState: MutableState<String>,
    private val amountState: MutableState<String>,
    private val confirmDeleteState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Every field writes straight into its caller-owned state, so the values outlive this object
     * and are the ones the save button reads.
     */
    @Composable
    override fun invoke() {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The customer picker appears only for a new credit when saved customers exist. It is
        // given null as its selection, so it acts as a one-shot fill: choosing an entry overwrites
        // name and phone, and both stay editable.
        if (state.customers.isNotEmpty() && editing == null) {
            PickerField(
                "Pick a saved customer", state.customers,
                null,
                { it.name + (if (it.phone.isNotBlank()) "  (${it.phone})" else "") },
                { nameState.value = it.name; phoneState.value = it.phone }
            )
        }
        OutlinedTextField(
            value = nameState.value, onValueChange = { nameState.value = it },
            label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        OutlinedTextField(
            value = phoneState.value, onValueChange = { phoneState.value = it },
            label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        PickerField(
            "Pick an item", sellable,
            pickState.value,
            { it.name + "  (" + Money.ksh(it.price) + ")" },
            { pickState.value = it }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = qtyState.value, onValueChange = { qtyState.value = it },
                label = { Text("Qty") }, modifier = Modifier.weight(1f), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // A line is added only when an item is picked and the quantity parses above zero;
            // otherwise the tap does nothing and shows no message. For example, an item priced 150
            // with qty "2" adds a line worth 300. The picker then clears and qty resets to "1".
            Button(onClick = {
                val p = pickState.value
                val q = qtyState.value.toDoubleOrNull()
                if (p != null && q != null && q > 0) {
                    // The line stores the item's price as it is at this moment.
                    cart.add(SoldItem(p.id, p.name, p.price, q))
                    creditDialogSync(cart, amountState)
                    pickState.value = null; qtyState.value = "1"
                }
            }) { Text("Add item") }
        }
        // Each row shows quantity, name and line total (price times qty). The remove button
        // captures index i from this composition, and removeAt shifts later rows up, so the rows
        // recompose with new indexes.
        cart.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(trimNum(s.qty) + " x " + s.name, modifier = Modifier.weight(1f), fontSize = 13.sp)
                Text(Money.ksh(s.price * s.qty), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                IconButton(onClick = { cart.removeAt(i); creditDialogSync(cart, amountState) }) {
                    Icon(Icons.Filled.Clear, contentDescription = "Remove")
                }
            }
        }
        // The typed amount, not the cart total, is what CreditSaveButton validates and saves.
        OutlinedTextField(
            value = amountState.value, onValueChange = { amountState.value = it },
            label = { Text("Amount") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        if (editing != null) {
            // Only raises the confirmation flag; nothing is deleted here.
            TextButton(onClick = { confirmDeleteState.value = true }) { Text("Delete this credit") }
        }
    }
    }
}
