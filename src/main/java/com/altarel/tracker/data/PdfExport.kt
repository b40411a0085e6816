/*
 * Turns a business's report figures, dated entries or inventory items into string-row PdfTable
 * lists. Each export passes these, a title and metadata lines to build, which draws everything
 * down A4 pages with a moving y cursor and writes the result into the cache's pdfs folder. share
 * wraps a built file in a FileProvider URI and opens a send chooser, so it needs a file that build
 * has already written. historyPdf and catalogPdf return null instead of a file when nothing
 * matches the business.
 */
package com.altarel.tracker.data

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Shareable PDF builder. One renderer drives the report, history and catalog PDFs. */
object PdfExport {
    private const val W = 595   // A4 at 72pt
    private const val H = 842
    private const val M = 40f   // margin
    private const val ROW = 18f

    /**
     * Uses US grouping and at most two decimals, so 1234.5 becomes "1,234.5" and 3.14159 becomes
     * "3.14".
     */
    private fun num(v: Double): String = NumberFormat.getNumberInstance(Locale.US)
        .apply { maximumFractionDigits = 2 }.format(v)
    private fun day(d: Date): String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(d)
    /**
     * Runs of whitespace become underscores, then anything outside letters, digits, underscore and
     * hyphen is dropped, so " Mama's Shop " gives "Mamas_Shop".
     */
    private fun safeName(s: String) =
        s.trim().replace(Regex("\\s+"), "_").replace(Regex("[^A-Za-z0-9_-]"), "")

    // Cuts the text at what fits in maxW and ends it with an ellipsis.
    private fun fit(text: String, paint: Paint, maxW: Float): String {
        // breakText measures forward and returns how many leading characters fit within maxW.
        val n = paint.breakText(text, true, maxW, null)
        // One fitting character is given up for the ellipsis, so if 10 of 14 characters fit the
        // result is the first 9 plus "…".
        if (n < text.length) return text.substring(0, maxOf(0, n - 1)) + "…"
        return text
    }

    /** Header + key/value lines + tables in ONE down-the-page flow, paginated with a repeated
     *  table header. A table's rightFrom = first numeric column (right-aligned so money lines up). */
    fun build(ctx: Context, fileName: String, title: String, lines: List<String>,
              tables: List<PdfTable>): File {
        val doc = PdfDocument()
        var pageNum = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNum).create())
        var canvas = page.canvas
        // y is the top of the next band to draw, and each text baseline is placed a fixed offset
        // below it.
        var y = M + 6

        val tTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 18f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
        val tMeta = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = Color.rgb(70, 70, 70) }
        val tHead = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 13f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
        val tCell = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9.5f; color = Color.rgb(30, 30, 30) }
        val tBold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9.5f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
        val tHdr = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9.5f; typeface = Typeface.DEFAULT_BOLD; color = Color.WHITE }
        val fill = Paint().apply { style = Paint.Style.FILL }
        // 515 points of drawable width between the margins, and every column width is a share of
        // this.
        val usable = (W - 2 * M)

        // Closes the current page and continues on a fresh one; y restarts at the bare top margin,
        // without the extra 6 points used on the first page.
        fun newPage() {
            doc.finishPage(page); pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNum).create())
            canvas = page.canvas; y = M
        }

        // Fills one ROW-high bar in the table colour and writes the titles in white, 4 points in
        // from the left, or right-aligned 4 points from the edge for columns from rightFrom on.
        fun drawHeader(table: PdfTable, widths: List<Float>) {
            fill.color = table.headerColor
            canvas.drawRect(M, y, M + usable, y + ROW, fill)
            var cx = M
            table.header.forEachIndexed { i, h ->
                val txt = fit(h, tHdr, widths[i] - 8)
                val tx = if (i >= table.rightFrom) cx + widths[i] - 4 - tHdr.measureText(txt) else cx + 4
                canvas.drawText(txt, tx, y + 12.5f, tHdr); cx += widths[i]
            }
            y += ROW
        }

        // The title baseline sits 14 points below y, and the 30-point step clears the 18-point
        // text.
        canvas.drawText(fit(title, tTitle, usable), M, y + 14, tTitle); y += 30f
        for (line in lines) { canvas.drawText(fit(line, tMeta, usable), M, y + 10, tMeta); y += 15f }
        y += 8f

        for (table in tables) {
            if (table.heading != null) {
                // A heading moves to a new page unless about 60 points remain, so it is not
                // stranded at the bottom apart from its header and first rows.
                if (y + 60 > H - M) newPage()
                canvas.drawText(table.heading, M, y + 12, tHead); y += 22f
            }
            // With no weights every column gets an equal share; weights are normalised, so 2 and 1
            // over 515 give about 343.3 and 171.7.
            val raw = table.weights ?: List(table.header.size) { 1f }
            val sum = raw.sum()
            val widths = raw.map { it / sum * usable }
            drawHeader(table, widths)

            table.rows.forEachIndexed { idx, row ->
                if (y + ROW > H - M) { newPage(); drawHeader(table, widths) }
                // Odd-indexed rows get a light grey stripe behind their text.
                if (idx % 2 == 1) {
                    fill.color = Color.rgb(245, 245, 247)
                    canvas.drawRect(M, y, M + usable, y + ROW, fill)
                }
                // Only the final row can turn bold, and only when the table asks for it.
                val bold = table.boldLastRow && idx == table.rows.lastIndex
                val cellPaint = if (bold) tBold else tCell
                var cx = M
                // Each cell is looked up in widths by index, so a row needs no more cells than
                // there are columns.
                row.forEachIndexed { i, cell ->
                    val txt = fit(cell, cellPaint, widths[i] - 8)
                    val tx = if (i >= table.rightFrom) cx + widths[i] - 4 - cellPaint.measureText(txt) else cx + 4
                    canvas.drawText(txt, tx, y + 12.5f, cellPaint); cx += widths[i]
                }
                y += ROW
            }
            y += 16f
        }

        doc.finishPage(page)
        // Writing to a name that already exists in this folder replaces the earlier file.
        val dir = File(ctx.cacheDir, "pdfs").apply { mkdirs() }
        val out = File(dir, fileName)
        out.outputStream().use { doc.writeTo(it) }
        doc.close()
        return out
    }

    fun share(ctx: Context, file: File, chooserTitle: String, mime: String = "application/pdf") {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException when no provider with that authority covers the file.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, chooserTitle))
    }

    // ── Report PDF ────────────
    fun reportPdf(ctx: Context, biz: Business, r: ReportData): File {
        // Margin is printed with one decimal and a percent sign, so 23.456 becomes "23.5%".
        val metrics = listOf(
            listOf("Total Sales", num(r.sales)),
            listOf("Business Expenses", num(r.costs)),
            listOf("Gross Profit", num(r.gross)),
            listOf("Personal Withdrawals", num(r.withdrawals)),
            listOf("Net Profit", num(r.net)),
            listOf("Profit Margin", "%.1f%%".format(r.margin))
        )
        val tables = mutableListOf(
            PdfTable(null, listOf("Metric", "Amount (Ksh)"), metrics,
                Color.rgb(29, 78, 216), weights = listOf(2f, 1f), rightFrom = 1)
        )
        // Each of these tables is added only when it has rows, and this one keeps the default
        // rightFrom of 1 so amounts right-align.
        if (r.expenseRows.isNotEmpty()) tables += PdfTable("Expense Breakdown",
            listOf("Category", "Amount (Ksh)"), r.expenseRows.map { listOf(it.first, num(it.second)) },
            Color.rgb(239, 68, 68), weights = listOf(2f, 1f))
        if (r.topItems.isNotEmpty()) tables += PdfTable("Top Selling Items",
            listOf("Item", "Qty Sold", "Revenue (Ksh)"),
            r.topItems.map { listOf(it.name, num(it.qty), num(it.revenue)) },
            Color.rgb(16, 185, 129), weights = listOf(3f, 1f, 1.4f))
        return build(
            ctx, "${safeName(biz.name)}_Report_${r.period.name.lowercase()}.pdf",
            "${biz.name} - Business Report",
            listOf("Period: ${r.period.label} (${day(r.start)} - ${day(r.end)})",
                "Generated: ${day(Date())}"),
            tables
        )
    }

    // ── History PDF — last N months ──
    fun historyPdf(ctx: Context, biz: Business, months: Int, entries: List<Entry>): File? {
        // since is now minus the given number of months, and entries dated on or after it are
        // kept.
        val cal = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }
        val since = cal.time
        val rows = entries
            .filter { it.businessId == biz.id && it.entryType != "Production" && !it.date.before(since) }
            .sortedWith(compareByDescending<Entry> { it.date }.thenByDescending { it.createdAt ?: it.date })
        // An empty selection returns null instead of a PDF.
        if (rows.isEmpty()) return null
        val data = mutableListOf<List<String>>()
        var ts = 0.0; var tc = 0.0; var tw = 0.0; var tn = 0.0
        for (r in rows) {
            // Sales of 1000, costs of 300 and withdrawals of 200 give a net of 500.
            val net = r.sales - r.totalCosts - r.personalWithdrawals
            ts += r.sales; tc += r.totalCosts; tw += r.personalWithdrawals; tn += net
            data.add(listOf(day(r.date),
                if (r.entryType == "PaymentReceived") "Debt Paid" else "Daily Entry",
                num(r.sales), num(r.totalCosts), num(r.personalWithdrawals), num(net)))
        }
        // The totals row is last, so boldLastRow draws it bold.
        data.add(listOf("TOTAL", "-", num(ts), num(tc), num(tw), num(tn)))
        return build(
            ctx, "${safeName(biz.name)}_History.pdf", "${biz.name} - Financial History",
            listOf("Period: Last $months months | Generated: ${day(Date())}"),
            listOf(PdfTable(null, listOf("Date", "Type", "Sales In", "Biz Expenses", "Personal Out",
                "Net Profit"), data, Color.rgb(29, 78, 216), boldLastRow = true,
                weights = listOf(1.2f, 1.3f, 1f, 1.2f, 1.2f, 1.2f), rightFrom = 2))
        )
    }

    // ── Catalog / stock PDF ──
    fun catalogPdf(ctx: Context, biz: Business, items: List<InventoryItem>): File? {
        val mine = items.filter { it.businessId == biz.id }
        // Returns null when the business has no items.
        if (mine.isEmpty()) return null
        val data = mine.map {
            // A null stock prints as "N/A".
            listOf(it.name, it.itemType.uppercase(), num(it.price), it.stock?.let { s -> num(s) } ?: "N/A")
        }
        return build(
            ctx, "${safeName(biz.name)}_Catalog.pdf", "${biz.name} - Product Catalog & Inventory",
            listOf("Generated: ${day(Date())}"),
            listOf(PdfTable(null, listOf("Item / Service Name", "Type", "Price/Unit Cost (Ksh)",
                "Stock Available"), data, Color.rgb(29, 78, 216),
                weights = listOf(3f, 1.2f, 1.6f, 1.3f), rightFrom = 2))
        )
    }
}
