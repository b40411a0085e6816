package com.altarel.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontWeight
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.CreditForm
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.SoldItem

@Composable
internal fun CreditDialogContent(
    cart: SnapshotStateList<SoldItem>,
    amountText: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    vm: AppViewModel,
    editing: Receivable?,
    onClose: () -> Unit,
) {
    // The lambda reads the field states at click time, so typing needs no new key; only a change
    // of vm, editing or onClose rebuilds it.
    TextButton(onClick = remember(vm, editing, onClose) {
        {
            val amt = amountText.value.toDoubleOrNull()
            // The amount must parse and be above zero, so "0", "-5" and "abc" are all rejected. A
            // blank name fails first, before the cart is checked.
            if (name.value.isBlank() || amt == null || amt <= 0.0) {
                vm.toast("Please fill in Customer Name and a valid Amount.")
            } else if (cart.isEmpty()) {
                vm.toast("Please add at least one item to the credit sale.")
            } else {
                // cart.toList() passes a copy, so later edits to the cart don't alter the
                // submitted form.
                vm.saveCredit(
                    CreditForm(
                        name.value.trim(),
                        phone.value.trim(),
                        amt,
                        cart.toList(),
                    ),
                    editing,
                )
                // The dialog closes only after a save call; any validation toast leaves it open.
                onClose()
            }
        }
    }) {
        Text("Save Credit", fontWeight = FontWeight.Bold, color = Primary)
    }
}
