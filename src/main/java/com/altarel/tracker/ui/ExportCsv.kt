package com.altarel.tracker.ui

import android.content.Context
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.PdfExport
import com.altarel.tracker.data.ReportData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Plain CSV files in the cache dir, shared like the PDFs. */
object ExportCsv {
    private fun day(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d)

    /** One row per entry of the business, newest first. */
    fun writeAllEntries(ctx: Context, entries: List<Entry>, bizId: String): File {
        val csv = buildString {
            appendLine("Date,Type,Sales,Business Expenses,Personal Withdrawals,Net")
            entries.filter { it.businessId == bizId }.sortedByDescending { it.date }.forEach { e ->
                appendLine(listOf(day(e.date), e.entryType, num2(e.sales), num2(e.totalCosts),
                    num2(e.personalWithdrawals), num2(e.sales - e.totalCosts - e.personalWithdrawals)).joinToString(","))
            }
        }
        return File(ctx.cacheDir, "AllRecords_$bizId.csv").apply { writeText(csv) }
    }

    /** The report's figures, then its expense breakdown and top items. */
    fun writeReport(ctx: Context, periodName: String, report: ReportData, bizId: String): File {
        val csv = buildString {
            appendLine("Period,$periodName,${day(report.start)},${day(report.end)}")
            appendLine("Metric,Amount (Ksh)")
            appendLine("Total Sales,${num2(report.sales)}")
            appendLine("Business Expenses,${num2(report.costs)}")
            appendLine("Gross Profit,${num2(report.gross)}")
            appendLine("Personal Withdrawals,${num2(report.withdrawals)}")
            appendLine("Net Profit,${num2(report.net)}")
            appendLine("Profit Margin (%),${num2(report.margin)}")
            appendLine("Sales Recorded,${report.saleCount}")
            if (report.expenseRows.isNotEmpty()) appendLine("Category,Amount (Ksh)")
            report.expenseRows.forEach { appendLine("${csvField(it.first)},${num2(it.second)}") }
            if (report.topItems.isNotEmpty()) appendLine("Item,Qty Sold,Revenue (Ksh)")
            report.topItems.forEach { appendLine("${csvField(it.name)},${trimNum(it.qty)},${num2(it.revenue)}") }
        }
        return File(ctx.cacheDir, "Report_${report.period.name.lowercase()}_$bizId.csv").apply { writeText(csv) }
    }

    fun shareCsv(ctx: Context, file: File, title: String) = PdfExport.share(ctx, file, title, "text/csv")
}
