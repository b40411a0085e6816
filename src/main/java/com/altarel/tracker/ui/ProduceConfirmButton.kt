/*
 * Shows the produce dialog's bold confirm button, which asks the view model to produce the
 * quantity of the item when one is present, then dismisses the dialog.
 */
package com.altarel.tracker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.InventoryItem

// Confirm button of the produce dialog: produces the item (if any), then closes the dialog.
@Composable
internal fun ProduceConfirmButton(
    item: InventoryItem?,
    vm: AppViewModel,
    qty: Int,
    onDismiss: () -> Unit,
    canProduce: Boolean,
) {
    // Keyed on everything the lambda reads, so it is rebuilt when any of these change.
    val onClick =
        remember(item, vm, qty, onDismiss) {
            {
                // With a null item nothing is produced, but the dialog still closes.
                item?.let { vm.produce(it, qty) }
                onDismiss()
            }
        }
    // When canProduce is false, the button ignores clicks and its label turns gray.
    TextButton(onClick = onClick, enabled = canProduce) {
        Text(
            "Confirm",
            color = if (canProduce) Purple600 else Gray500,
            fontWeight = FontWeight.Bold,
        )
    }
}
