/*
 * Renders the sale part of the entry dialog: a picked item and a typed quantity become SoldItem
 * lines in a cart, and a typed sales total sits below. All state is hoisted, so the caller owns
 * the picked item, quantity text, cart and total text, and this code only reads and writes them.
 * Each cart change, whether an add or a removal, is followed by syncSales with the cart and total
 * text.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.SoldItem

@Composable
fun ColumnScope.SaleSection(
    sellable: List<InventoryItem>,
    cart: SnapshotStateList<SoldItem>,
    pickItem: MutableState<InventoryItem?>, pickQty: MutableState<String>,
    salesText: MutableState<String>,
) {
    PickerField(
        "Pick an item sold", sellable, pickItem.value,
        { "${it.name}  (${Money.ksh(it.price)})" }, { pickItem.value = it },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = pickQty.value,
            onValueChange = { pickQty.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Qty") },
            keyboardOptions = decimal,
            singleLine = true,
        )
        // Adds the picked item to the cart, then resets the picker
        fun addSale() {
            val p = pickItem.value
            // Fractional amounts parse, so "1.5" is accepted, while blank or non-numeric text
            // gives null.
            val q = pickQty.value.toDoubleOrNull()
            // Nothing is added unless an item is picked and the quantity is above zero, so "0" or
            // "-2" leaves the cart unchanged.
            if (p != null && q != null && q > 0) {
                cart.add(SoldItem(p.id, p.name, p.price, q))
                syncSales(cart, salesText)
                pickItem.value = null
                // Resetting to "1" rather than to empty lets the next add go through without
                // retyping a quantity.
                pickQty.value = "1"
            }
        }
        Button(onClick = { addSale() }) { Text("Add Sale") }
    }
    cart.forEachIndexed { index, item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${trimNum(item.qty)} x ${item.name}", fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The line total is price times quantity: a price of 150 with qty 2 shows 300.
            Text(Money.ksh(item.price * item.qty), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // The index comes from this pass over the cart, and the total is synced again after
            // the removal.
            IconButton(onClick = { cart.removeAt(index); syncSales(cart, salesText) }) { Text("X") }
        }
    }
    OutlinedTextField(
        value = salesText.value,
        onValueChange = { salesText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("or type a total Sales amount ($CURRENCY)") },
        keyboardOptions = decimal,
        singleLine = true,
    )
    Text(
        "Picking items fills the total automatically. You can also type a total yourself.",
        color = Gray500, fontSize = 11.sp,
    )
}
