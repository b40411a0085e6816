/*
 * Shows the History tab for the active business: a report card with CSV exports, a chooser for the
 * time window, CSV and PDF export buttons, and a list of entries grouped by month. The
 * `monthsBack` and `reportPeriod` states are remember keys, so changing either one rebuilds the
 * grouped list or the report. `pendingDelete` is passed to `HistoryTabItem`, and when it holds an
 * entry row it opens the delete confirmation dialog. `EntryCard` draws one entry, with a title,
 * colours and actions chosen by its entry type.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.altarel.tracker.data.Calc
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.PdfExport
import com.altarel.tracker.data.ReportPeriod
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun HistoryTab(s: UiState, vm: AppViewModel, onEdit: (Entry) -> Unit) {
    // With no active business the tab shows a placeholder and returns early, so nothing below is
    // composed.
    val biz = s.activeBiz ?: run {
        ComingSoon("History", "Add a business on Home first"); return
    }
    // Size of the history window in months. The row of buttons below offers only 12, 24 and 60.
    var monthsBack by remember { mutableStateOf(12) }
    // Kept as a state object rather than a delegate so the same holder can be handed to
    // `HistoryTabItem` and cleared by the dialog. Only a `HistoryRow.Item` value opens the dialog;
    // a header value is ignored.
    val pendingDelete = remember { mutableStateOf<HistoryRow?>(null) }

    // Rebuilt only when the entry list, the business id or the window changes; otherwise the same
    // list is reused on every recomposition.
    val items = remember(s.entries, biz.id, monthsBack) {
        // The cutoff is now minus `monthsBack` calendar months at the same time of day. With 12 on
        // 15 March, entries from 15 March a year earlier at or after the current time are kept.
        // `!before` keeps an entry dated exactly at the cutoff.
        val cal = Calendar.getInstance().also { it.add(Calendar.MONTH, -monthsBack) }
        val cutoff = cal.time
        // The label is the full month name plus the year. `Locale.ENGLISH` keeps the month names
        // fixed whatever the device locale is.
        val fmt = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        // Newest date comes first. Entries with the same date are ordered by `createdAt`, and when
        // `createdAt` is null the date is used in its place.
        val filtered = s.entries
            .filter { it.businessId == biz.id && !it.date.before(cutoff) }
            .sortedWith(compareByDescending<Entry> { it.date }.thenByDescending { it.createdAt ?: it.date })
        val out = mutableListOf<HistoryRow>()
        // Starts empty so the first entry always gets a header. Because the list is sorted by
        // date, each month forms one block and gets one header, giving Header, Item, Item, Header,
        // Item.
        var lastMonth = ""
        for (e in filtered) {
            val m = fmt.format(e.date)
            if (m != lastMonth) { out.add(HistoryRow.Header(m)); lastMonth = m }
            out.add(HistoryRow.Item(e))
        }
        out
    }

    val ctx = LocalContext.current
    val reportPeriod = remember { mutableStateOf(ReportPeriod.MONTH) }
    // `reportPeriod.value` is one of the keys, so when `ReportSection` picks a new period the
    // report is recomputed. It is also recomputed when entries, receivables or the business
    // change.
    val report = remember(s.entries, s.receivables, biz.id, reportPeriod.value) {
        Calc.report(s.entries, s.receivables, biz.id, reportPeriod.value)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { SectionTitle("Reports") }
        item {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Gets the `reportPeriod` state holder, so it can change the period that the
                    // report and the CSV label are based on.
                    ReportSection(report, ctx, biz, vm, reportPeriod)
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()) {
                        // Read during composition, so the click handler uses the label and the
                        // `report` from the same composition.
                        val periodName = reportPeriod.value.label
                        // Writes the CSV, then opens the share sheet with it
                        OutlinedButton(onClick = {
                            val file = ExportCsv.writeReport(ctx, periodName, report, biz.id)
                            ExportCsv.shareCsv(ctx, file, "Accounting report (CSV)")
                        }, modifier = Modifier.weight(1f)) {
                            Icon(Icons.Default.Share, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("CSV Report", fontSize = 11.sp)
                        }
                        // Passes the full entry list with the business id, so this export does not
                        // depend on the "Show last" window.
                        OutlinedButton(onClick = {
                            val file = ExportCsv.writeAllEntries(ctx, s.entries, biz.id)
                            ExportCsv.shareCsv(ctx, file, "Export all records (CSV)")
                        }, modifier = Modifier.weight(1f)) {
                            Icon(Icons.Default.Download, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("All Records", fontSize = 11.sp)
                        }
                    }
                    Text("CSV report opens the share sheet with the file attached (same idea as the PC CSV button). Save to your phone or share by email. All Records includes all ${biz.name} rows.",
                        fontSize = 10.sp, color = Gray500)
                }
            }
        }

        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text("Show last:", fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                listOf(12, 24, 60).forEach { n ->
                    TextButton(onClick = { monthsBack = n }, colors = ButtonDefaults.textButtonColors(
                        contentColor = if (monthsBack == n) Navy900 else Gray500)) {
                        Text("$n mo", fontWeight = if (monthsBack == n) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Does the same as the "All Records" button in the report card.
                OutlinedButton(onClick = {
                    val file = ExportCsv.writeAllEntries(ctx, s.entries, biz.id)
                    ExportCsv.shareCsv(ctx, file, "Export all records (CSV)")
                }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Share, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp)); Text("Export CSV", fontSize = 11.sp)
                }
                // The PDF covers the current `monthsBack` window. A null result shows a toast
                // naming that window; otherwise the file goes to the share sheet.
                OutlinedButton(onClick = {
                    val f = PdfExport.historyPdf(ctx, biz, monthsBack, s.entries)
                    if (f == null) vm.toast("No entries in the last $monthsBack months.") else PdfExport.share(ctx, f, "Share history")
                }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Download, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp)); Text("History PDF", fontSize = 11.sp)
                }
            }
        }
        // Checks only the history list; the report card and export buttons still show when it is
        // empty.
        if (items.isEmpty()) item {
            Text("No entries in this period.", color = Gray500, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp))
        }
        // `HistoryTabItem` returns a function that is called with the lazy item scope and the row
        // index, and it gets the rows, the edit callback and the delete holder.
        items(items.size) { HistoryTabItem(items, onEdit, pendingDelete)(this, it) }
        item { Spacer(Modifier.height(20.dp)) }
    }
    (pendingDelete.value as? HistoryRow.Item)?.let { ConfirmDialog("Delete Entry",
        "Permanently delete this event? Any stock tied to it will be restored.",
        "Delete", { vm.deleteEntry(it.e) }, { pendingDelete.value = null }) }
}

@Composable
fun EntryCard(e: Entry, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Example: 1000 in sales, 300 in costs and 200 in withdrawals gives 500, shown in green as an
    // inflow. A net of exactly 0 also counts as an inflow.
    val net = e.sales - e.totalCosts - e.personalWithdrawals
    // Any type other than "PaymentReceived" or "Production" gets the cash-flow title, the colour
    // from the sign of net, and the three-figure breakdown.
    val (title, accent, sub) = when (e.entryType) {
        "PaymentReceived" -> Triple("Payment Received", Green700, "Cash: ${trimNum(e.sales)}")
        "Production" -> Triple("Manufactured Goods", Purple600, "Produced: ${trimNum(e.producedQty ?: 0.0)}x ${e.producedItemName ?: ""}")
        else -> Triple(if (net >= 0) "Net Cash Inflow" else "Net Cash Outflow",
            if (net >= 0) Green700 else Red700,
            "Cash: ${trimNum(e.sales)} | Exp: ${trimNum(e.totalCosts)} | Withd: ${trimNum(e.personalWithdrawals)}")
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp,
            when (e.entryType) {
                "PaymentReceived" -> Color(0xFF4ADE80)
                "Production" -> Color(0xFFC084FC)
                else -> Color(0xFFF3F4F6)
            })
    ) {
        Row(modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(fmtDate(e.date), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Gray500)
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(sub, fontSize = 10.sp, color = Gray500)
            }
            // Production entries show a fixed label instead of the net amount, which for them is
            // still computed but not shown.
            Text(if (e.entryType == "Production") "Inventory Update" else "Net: ${Money.ksh(net)}",
                color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Only "CashFlow" entries can be edited. Other types, including unknown ones that use
            // the cash-flow layout, get only the delete button.
            if (e.entryType == "CashFlow") {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit", tint = Navy900) }
            }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete", tint = Red700) }
        }
    }
}
