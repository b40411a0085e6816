package com.altarel.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.SoldItem
import java.text.SimpleDateFormat
import java.util.Locale

// Keeps only digits and puts the number into the 254 country-code form used by wa.me links.
fun formatPhoneForWA(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    // Input with no digits gives an empty result instead of a bare 254.
    if (digits.isEmpty()) return ""
    return when {
        // A leading 0 is swapped for 254, so 0712345678 becomes 254712345678. Numbers already
        // starting with 254 pass through unchanged. Anything else gets 254 put in front.
        digits.startsWith("0") -> "254" + digits.substring(1)
        digits.startsWith("254") -> digits
        digits.startsWith("7") || digits.startsWith("1") -> "254$digits"
        else -> "254$digits"
    }
}

private fun invoiceMessage(r: Receivable, businessName: String): String {
    // A record with no date uses the current time. English month names keep the message the same
    // whatever the device locale.
    val dt = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(r.date ?: java.util.Date())
    // A blank description reads as "goods" in the message.
    val items = r.itemDescription.ifBlank { "goods" }
    return "Hello ${r.customerName} 👋, warm greetings from $businessName!\n\n" +
            "We hope you're having a great day. This is a gentle reminder regarding the pending balance of ${Money.ksh(r.amount)} " +
            "for $items purchased on $dt.\n\n" +
            "When you are ready, kindly make the payment via M-Pesa or our Business Till.\n\n" +
            "Thank you for your valued support! 🙏"
}

@Composable
fun CreditTab(s: UiState, vm: AppViewModel) {
    val b = s.activeBiz ?: return ComingSoon("Credit Tracking", "Add a business on Home first")
    val context = androidx.compose.ui.platform.LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Receivable?>(null) }
    var paidTarget by remember { mutableStateOf<Receivable?>(null) }

    // Only unpaid records of the active business are listed, and only they make up the total on
    // the next line.
    val credits = s.receivables.filter { it.businessId == b.id && !it.isPaid }
    val totalDebt = credits.sumOf { it.amount }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Credit Tracking", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Kpi("Total Outstanding Debt", totalDebt, Color(0xFFFEFCE8), Color(0xFFA16207), Modifier.fillMaxWidth())
        // Clears editing first so the dialog opens empty, not with the last record edited.
        Button(onClick = { editing = null; showDialog = true }, modifier = Modifier.fillMaxWidth()) { Text("＋ New Credit Record & Itemized Sale") }

        Text("Outstanding Transactions", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        if (credits.isEmpty()) Text("No outstanding credit for this business.", color = gray500, fontSize = 13.sp)

        // Weight makes the list take the remaining height, so the header and button stay put while
        // the list scrolls.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(credits) { r ->
                GlassCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text(r.customerName, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFFf5f5f7))
                                Text("${r.customerPhone} | ${fmtDateMD(r.date)}", color = gray500, fontSize = 11.sp)
                            }
                            Text(Money.ksh(r.amount), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFFFF6B6B))
                        }
                        if (r.itemDescription.isNotBlank()) {
                            Box(modifier = Modifier.fillMaxWidth().background(Color(0xFFAAB4C8).copy(alpha = 0.04f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)).padding(6.dp)) {
                                Column {
                                    Text("ITEMS SOLD:", fontWeight = FontWeight.Bold, color = gray500, fontSize = 9.sp)
                                    Text(r.itemDescription, color = Color(0xFFf5f5f7), fontSize = 12.sp)
                                }
                            }
                        }
                        // The message is URI-encoded so its newlines, emoji and symbols survive in
                        // the wa.me query string.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Button(onClick = {
                                val msg = invoiceMessage(r, b.name)
                                val cleanPhone = formatPhoneForWA(r.customerPhone)
                                val uri = android.net.Uri.parse("https://wa.me/$cleanPhone?text=${android.net.Uri.encode(msg)}")
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
                            }, modifier = Modifier.weight(1f)) { Text("💬 WA Invoice", fontSize = 10.sp) }
                            Button(onClick = { vm.remindC(r) }, modifier = Modifier.weight(1f)) { Text("📱 SMS", fontSize = 10.sp) }
                            Button(onClick = { editing = r; showDialog = true }, modifier = Modifier.weight(1f)) { Text("✏️ Edit", fontSize = 10.sp) }
                            Button(onClick = { paidTarget = r }, modifier = Modifier.weight(1f)) { Text("✅ Paid", fontSize = 10.sp) }
                        }
                    }
                }
            }
            // Trailing space keeps the last card clear of the bottom edge.
            item { Spacer(modifier = Modifier.height(20.dp)) }
        }
    }

    // The dialog's remembered fields are seeded only when it enters composition. It must be closed
    // (showDialog false) before opening it for a different record, or the old values stay.
    if (showDialog) CreditDialog(s, b, editing, vm) { showDialog = false }

    // A non-null paidTarget shows the confirmation. Confirming or cancelling sets it back to null.
    paidTarget?.let { r ->
        AlertDialog(
            onDismissRequest = { paidTarget = null },
            confirmButton = { TextButton(onClick = { vm.markPaid(r); paidTarget = null }) { Text("Mark Paid") } },
            dismissButton = { TextButton(onClick = { paidTarget = null }) { Text("Cancel") } },
            title = { Text("Confirm Payment") },
            text = { Text("Mark ${r.customerName}'s debt of ${Money.ksh(r.amount)} as PAID? This will be added to your cash flow.") }
        )
    }
}

@Composable
fun CreditDialog(s: UiState, biz: Business, editing: Receivable?, vm: AppViewModel, onClose: () -> Unit) {
    var customerName by remember { mutableStateOf(editing?.customerName ?: "") }
    var customerPhone by remember { mutableStateOf(editing?.customerPhone ?: "") }
    var amount by remember { mutableStateOf(editing?.amount?.let(::trimNum) ?: "") }
    // Cart changes go to this new state list, not to editing.itemsSold. Rows are replaced with
    // copy() rather than changed in place.
    val cartItems = remember { mutableStateListOf<SoldItem>().apply { editing?.let { addAll(it.itemsSold) } } }
    var confirmDelete by remember { mutableStateOf(false) }

    // Raw items can't be chosen for a credit sale.
    val inv = s.inventory.filter { it.businessId == biz.id && it.itemType != "raw" }
    var selInv by remember { mutableStateOf<InventoryItem?>(null) }
    var qty by remember { mutableStateOf("1") }

    // Recomputes the debt field from the cart contents.
    fun syncAmount() {
        // Overwrites whatever was typed in the debt field each time the cart changes. For example,
        // 2 × 150 plus 1 × 50 sets it to trimNum(350.0).
        amount = trimNum(cartItems.sumOf { it.price * it.qty })
    }

    // Saving is disabled, and also returns early, while the cart is empty. In edit mode the name
    // and phone come from the existing record because their fields are hidden, and the amount is
    // the debt field parsed, or 0.0 if it doesn't parse.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(onClick = {
                if (cartItems.isEmpty()) return@Button
                val amt = (cartItems.sumOf { it.price * it.qty } + (amount.toDoubleOrNull() ?: 0.0))
                if (editing != null) vm.saveCredit(editing.customerName, editing.customerPhone, amount.toDoubleOrNull() ?: 0.0, false, cartItems, editing)
                else vm.saveCredit(customerName, customerPhone, amt, true, cartItems, null)
                onClose()
            }, enabled = cartItems.isNotEmpty()) { Text(if (editing != null) "Save Changes" else "Save Credit") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text(if (editing != null) "Edit Credit Sale" else "Record Credit Sale") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (editing == null) {
                    FieldLabel("Customer Name")
                    OutlinedTextField(value = customerName, onValueChange = { customerName = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    FieldLabel("Customer Phone")
                    OutlinedTextField(value = customerPhone, onValueChange = { customerPhone = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }

                FieldLabel("Inventory Items Sold")
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DropdownField(options = inv, label = { it.name }, selected = selInv, onSelect = { selInv = it }, placeholder = "Pick item", modifier = Modifier.weight(2f))
                    OutlinedTextField(value = qty, onValueChange = { qty = it }, singleLine = true, modifier = Modifier.weight(0.8f), placeholder = { Text("Qty") })
                    // A quantity that doesn't parse counts as 0, so the add is ignored silently.
                    // It is also ignored if it exceeds the item's stock.
                    Button(onClick = {
                        val s = selInv ?: return@Button
                        val q = qty.toDoubleOrNull() ?: 0.0
                        if (q > 0 && q <= s.stockQty) {
                            // Adding an item already in the cart adds to that row's quantity and
                            // keeps the row's original price. For example, adding 2 and then 3 of
                            // one item gives a single row of 5.
                            val ex = cartItems.indexOfFirst { it.itemId == s.id }
                            if (ex >= 0) cartItems[ex] = cartItems[ex].copy(qty = cartItems[ex].qty + q)
                            else cartItems += SoldItem(itemId = s.id, name = s.name, qty = q, price = s.price, cost = s.costPrice)
                            // Resets the picker and quantity so the next add starts fresh.
                            syncAmount(); selInv = null; qty = "1"
                        }
                    }) { Text("＋") }
                }

                cartItems.forEachIndexed { i, ci ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${ci.name} (x${trimNum(ci.qty)})", color = gray400, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(Money.ksh(ci.qty * ci.price), fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color(0xFFFF6B6B))
                        // Removing the last row empties the cart, which disables saving.
                        TextButton(onClick = { cartItems.removeAt(i); syncAmount() }) { Text("✖", color = red) }
                    }
                }

                FieldLabel("Expected Total Debt (KSh)")
                // Only a new record lets the debt be typed in. When editing, the field just
                // follows the cart.
                OutlinedTextField(value = amount, onValueChange = { amount = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = editing == null)

                if (editing != null) {
                    Button(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = red)) { Text("Delete Credit Record") }
                }
            }
        }
    )

    // Delete only exists in edit mode. Confirming also closes the edit dialog.
    if (confirmDelete && editing != null) {
        ConfirmDialog("Delete Credit Record", "Completely delete this credit record? It will be removed from your gross sales.", "Delete", { vm.deleteCredit(editing); onClose() }, { confirmDelete = false })
    }
}
