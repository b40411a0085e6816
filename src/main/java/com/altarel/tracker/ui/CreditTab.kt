/*
 * Shows the active business's unpaid credit sales with their total, and lets the user send each
 * customer a payment reminder by WhatsApp or SMS, open a record for editing or deletion, and
 * confirm it as paid. CreditTab filters the UiState receivables, keeps which dialog is open in
 * remembered state, and passes the chosen record to AppViewModel calls such as markPaid and
 * deleteCredit. invoiceMessage builds the reminder text that both send buttons use, and
 * formatPhoneForWA turns the stored phone into the number part of a wa.me link. CreditDialog fills
 * its fields from the record being edited, or leaves them blank for a new one, and
 * creditDialogSync rewrites the amount field from a cart's line totals.
 */
package com.altarel.tracker.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import java.util.Date
import java.util.Locale

// Keeps only digits and puts the number into the 254 country-code form used by wa.me links.
fun formatPhoneForWA(phone: String): String {
    // Spaces, dashes and a leading plus are all dropped, so "+254 712-345" and "254712345" both
    // become "254712345".
    val digits = phone.filter { it.isDigit() }
    // With no digits the result is empty, and the WhatsApp link is then built with no number.
    if (digits.isEmpty()) return ""
    return when {
        // The local trunk zero is swapped for the code, so "0712345678" becomes "254712345678".
        digits.startsWith("0") -> "254" + digits.substring(1)
        digits.startsWith("254") -> digits
        // A number typed without a prefix, such as "712345678", becomes "254712345678". The else
        // branch below gives any other start the same prefix.
        digits.startsWith("7") || digits.startsWith("1") -> "254$digits"
        else -> "254$digits"
    }
}

/**
 * Builds the reminder text that both the WhatsApp and SMS buttons send, with the customer name,
 * business name, formatted amount, items and purchase date.
 */
fun invoiceMessage(r: Receivable, businessName: String): String {
    // A record with no date is shown with the current date. The English locale keeps month names
    // such as "5 Mar 2024" the same on every device language.
    val dt = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(r.date ?: Date())
    // A blank description reads as "goods", so the sentence never has an empty gap.
    val items = r.itemDescription.ifBlank { "goods" }
    return "Hello ${r.customerName} 👋, warm greetings from $businessName!\n\n" +
            "We hope you're having a great day. This is a gentle reminder regarding the pending balance of ${Money.ksh(r.amount)} " +
            "for $items purchased on $dt.\n\n" +
            "When you are ready, kindly make the payment via M-Pesa or our Business Till.\n\n" +
            "Thank you for your valued support! 🙏"
}

/**
 * Lists the active business's unpaid credits and hosts the new or edit dialog and the payment
 * confirmation. Each of these is open only while its remembered state is set.
 */
@Composable
fun CreditTab(s: UiState, vm: AppViewModel) {
    // With no active business, only the placeholder is shown and none of the state below is
    // created.
    val b = s.activeBiz ?: return ComingSoon("Credit Tracking", "Add a business on Home first")
    val context = LocalContext.current
    // The holders themselves are passed to EditCreditAction and PayCreditAction, so those helpers
    // and the delegates below share the same values.
    val showForm = remember { mutableStateOf(false) }
    val editingState = remember { mutableStateOf<Receivable?>(null) }
    val payTarget = remember { mutableStateOf<Receivable?>(null) }
    var showDialog by showForm
    var editing by editingState
    var paidTarget by payTarget

    // Only unpaid records of this business count, so both the list and the total leave out paid
    // debts and other businesses.
    val credits = s.receivables.filter { it.businessId == b.id && !it.isPaid }
    val totalDebt = credits.sumOf { it.amount }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Credit Tracking", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Kpi("Total Outstanding Debt", totalDebt, Color(0xFFFEFCE8), Color(0xFFA16207), Modifier.fillMaxWidth())
        // Clearing editing first makes the dialog open blank, as a new record, rather than showing
        // the last edited one.
        Button(onClick = { editing = null; showDialog = true }, modifier = Modifier.fillMaxWidth()) { Text("＋ New Credit Record & Itemized Sale") }

        Text("Outstanding Transactions", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        if (credits.isEmpty()) Text("No outstanding credit for this business.", color = Gray500, fontSize = 13.sp)

        // The weight lets the list take the height left under the header and scroll inside it.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(credits) { r ->
                GlassCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text(r.customerName, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFFf5f5f7))
                                Text("${r.customerPhone} | ${fmtDateMD(r.date)}", color = Gray500, fontSize = 11.sp)
                            }
                            Text(Money.ksh(r.amount), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFFFF6B6B))
                        }
                        if (r.itemDescription.isNotBlank()) {
                            Box(modifier = Modifier.fillMaxWidth().background(Color(0xFFAAB4C8).copy(alpha = 0.04f), RoundedCornerShape(4.dp)).padding(6.dp)) {
                                Column {
                                    Text("ITEMS SOLD:", fontWeight = FontWeight.Bold, color = Gray500, fontSize = 9.sp)
                                    Text(r.itemDescription, color = Color(0xFFf5f5f7), fontSize = 12.sp)
                                }
                            }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The message is URL-encoded into the text query of the wa.me link,
                            // which the system opens with an ACTION_VIEW intent.
                            Button(onClick = {
                                val msg = invoiceMessage(r, b.name)
                                val cleanPhone = formatPhoneForWA(r.customerPhone)
                                val uri = Uri.parse("https://wa.me/$cleanPhone?text=${Uri.encode(msg)}")
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }, modifier = Modifier.weight(1f)) { Text("💬 WA Invoice", fontSize = 10.sp) }
                            // The smsto URI uses the raw stored phone. The message goes in the
                            // sms_body extra, so a messaging app opens with the text already
                            // filled in.
                            Button(onClick = { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", r.customerPhone, null)).putExtra("sms_body", invoiceMessage(r, b.name))) }, modifier = Modifier.weight(1f)) { Text("📱 SMS", fontSize = 10.sp) }
                            EditCreditAction(r, editingState, showForm, modifier = Modifier.weight(1f)) { Text("✏️ Edit", fontSize = 10.sp) }
                            PayCreditAction(r, payTarget, modifier = Modifier.weight(1f)) { Text("✅ Paid", fontSize = 10.sp) }
                        }
                    }
                }
            }
            // The trailing spacer keeps the last card clear of the list's bottom edge.
            item { Spacer(modifier = Modifier.height(20.dp)) }
        }
    }

    // CreditDialog leaves the composition when this closes, so its remembered fields start fresh
    // each time it is opened.
    if (showDialog) CreditDialog(s, b, editing, vm) { showDialog = false }

    // Confirming calls markPaid and then clears the target. Cancelling or dismissing only clears
    // it, so the record stays unpaid.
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

/**
 * Shows the create or edit form for one credit sale. Its name, phone, amount and cart are seeded
 * once from editing, or left empty when editing is null.
 */
@Composable
fun CreditDialog(s: UiState, biz: Business, editing: Receivable?, vm: AppViewModel, onClose: () -> Unit) {
    val customerName = remember { mutableStateOf(editing?.customerName ?: "") }
    val customerPhone = remember { mutableStateOf(editing?.customerPhone ?: "") }
    // The amount is kept as text, formatted by trimNum, because the text field edits a string.
    val amount = remember { mutableStateOf(editing?.amount?.let(::trimNum) ?: "") }
    // Cart changes go to this new state list, not to editing.itemsSold.
    val cartItems = remember { mutableStateListOf<SoldItem>().apply { editing?.let { addAll(it.itemsSold) } } }
    val confirmDelete = remember { mutableStateOf(false) }

    // Only this business's stock is offered, and items of type "raw" are left out of the picker.
    val inv = s.inventory.filter { it.businessId == biz.id && it.itemType != "raw" }
    val selInv = remember { mutableStateOf<InventoryItem?>(null) }
    // The quantity field starts at one for each item picked.
    val qty = remember { mutableStateOf("1") }

    // Saving checks the name and a valid amount (the cart may be empty); the dialog closes only
    // after a save call.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { CreditSaveButton(cartItems, amount, customerName, customerPhone, vm, editing, onClose) },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text(if (editing != null) "Edit Credit Sale" else "Record Credit Sale") },
        text = { CreditDialogContent(s, editing, inv, cartItems, customerName, customerPhone, selInv, qty, amount, confirmDelete)() }
    )

    // The delete prompt appears only for an existing record. Confirming deletes it and closes the
    // whole form. Cancelling closes only the prompt.
    if (confirmDelete.value && editing != null) {
        ConfirmDialog("Delete Credit Record", "Completely delete this credit record? It will be removed from your gross sales.", "Delete", { vm.deleteCredit(editing); onClose() }, { confirmDelete.value = false })
    }
}

// Recomputes the debt field from the cart contents.
internal fun creditDialogSync(cartItems: List<SoldItem>, amount: MutableState<String>) {
    // The amount is the sum of price times qty. For example, 2 at 150 plus 1 at 100 gives 400. An
    // empty cart gives zero, which replaces any amount typed by hand.
    amount.value = trimNum(cartItems.sumOf { it.price * it.qty })
}
