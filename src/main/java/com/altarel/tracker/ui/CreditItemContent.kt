/*
 * Renders one outstanding credit as a card body: date, customer name, item description and amount
 * due, above a row of three equal-width actions. Each action is its own composable and receives
 * the caller's state holders or services. This function therefore only lays them out and supplies
 * icon-and-label content, while opening WhatsApp, starting an edit or choosing a payment target
 * happen inside those actions.
 */
package com.altarel.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.Receivable
import java.util.Date

@Composable
internal fun ColumnScope.CreditItemContent(
    receivable: Receivable,
    vm: AppViewModel,
    biz: Business,
    ctx: Context,
    editing: MutableState<Receivable?>,
    showForm: MutableState<Boolean>,
    payTarget: MutableState<Receivable?>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A receivable without a date shows the current moment, so the line is never empty.
        Text(
            fmtDate(receivable.date ?: Date()),
            fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Gray500
        )
        Text(receivable.customerName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Blank or whitespace-only descriptions show "N/A".
        Text(
            receivable.itemDescription.ifBlank { "N/A" },
            fontSize = 13.sp, color = Gray500
        )
        Text(
            Money.ksh(receivable.amount) + " Due",
            color = Color(0xFFA16207), fontWeight = FontWeight.Bold
        )
        // Each action takes weight 1f, so the three buttons split the row width evenly.
        Row(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The WhatsApp action needs the view model for toasts, the context to start an
            // activity, and the business for its name in the message.
            SendWhatsAppAction(
                receivable, vm, biz, ctx,
                modifier = Modifier.weight(1f)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Message, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("WhatsApp", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Edit and Pay only write to the caller-owned states editing, showForm and payTarget;
            // whatever the screen shows next depends on those values.
            EditCreditAction(receivable, editing, showForm, modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Edit, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Edit", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            PayCreditAction(receivable, payTarget, modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Payments, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Pay", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
