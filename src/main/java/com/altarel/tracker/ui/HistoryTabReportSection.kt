/*
 * Renders a report panel for one ReportData: a chip row for picking a ReportPeriod, the date
 * range, and then either an empty-period message or KPI tiles, a margin line, an expense donut and
 * a ranked top-items list. Every figure is read from report and none is computed here. A chip only
 * writes selectedPeriod, so new figures appear only once the caller passes in a report built for
 * that period. The export button turns the same report into a PDF, hands it to a share sheet and
 * sends any failure to vm.toast.
 */
package com.altarel.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.PdfExport
import com.altarel.tracker.data.ReportData
import com.altarel.tracker.data.ReportPeriod

/**
 * The caller owns selectedPeriod; this composable writes it from chip clicks and reads it to mark
 * which chip is selected.
 */
@Composable
internal fun ReportSection(
    report: ReportData,
    ctx: Context,
    biz: Business,
    vm: AppViewModel,
    selectedPeriod: MutableState<ReportPeriod>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ReportPeriod.entries.forEach { period ->
            FilterChip(
                selected = selectedPeriod.value == period,
                onClick = remember(period) { { selectedPeriod.value = period } },
                label = { PeriodChipLabel(period) },
            )
        }
    }
    Text(
        "${fmtDate(report.start)} - ${fmtDate(report.end)}",
        color = Gray500,
        fontSize = 11.sp,
    )
    // Without data the KPIs and breakdowns are skipped, but the date range and the export button
    // still show, so an empty period can still be exported.
    if (!report.hasData) {
        Text("No transactions recorded for this period.", color = Gray500, fontSize = 13.sp)
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Kpi("Total Sales", report.sales, Blue50, Blue700, Modifier.weight(1f))
            Kpi("Expenses", report.costs, Red50, Red700, Modifier.weight(1f))
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Kpi("Gross Profit", report.gross, Green50, Green700, Modifier.weight(1f))
            Kpi("Net Profit", report.net, Green50, Green700, Modifier.weight(1f))
        }
        // "%.1f" rounds to one decimal using the default locale, so a margin of 23.456 reads as
        // 23.5%.
        Text(
            "Profit margin: ${String.format("%.1f", report.margin)}%  |  Sales recorded: ${report.saleCount}",
            color = Gray800,
            fontSize = 12.sp,
        )
        if (report.expenseRows.isNotEmpty()) {
            Text("Expense Breakdown", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            DonutChart(report.expenseRows, Modifier.fillMaxWidth())
        }
        if (report.topItems.isNotEmpty()) {
            Text("Top Selling Items", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Only the first five items are shown, in the order report gives them; with three
            // items all three appear, and with eight only five do.
            report.topItems.take(5).forEachIndexed { index, item ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The index is zero-based, so adding one makes the first row read "1.".
                    Text(
                        "${index + 1}. ${item.name} (x${trimNum(item.qty)})",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                    )
                    Text(Money.ksh(item.revenue), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    Button(
        onClick = remember(ctx, biz, report, vm) {
            {
                // Any Exception from building or sharing the PDF is caught and shown as a toast
                // with its message instead of escaping the click handler.
                try {
                    val f = PdfExport.reportPdf(ctx, biz, report)
                    PdfExport.share(ctx, f, "Share report")
                } catch (e: Exception) {
                    vm.toast("Could not create PDF: ${e.message}")
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Download / Share PDF")
    }
}
