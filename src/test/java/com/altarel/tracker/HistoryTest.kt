/*
 * Seeds two cash-flow entries through `vm.saveEntry`, one dated now and one in another month of
 * the same year. It then checks the History period summaries, the four exported files and the
 * month grouping. The test runs with the `PdfStandIn` shadow, so the PDF exports hold their drawn
 * text one line per string and can be searched. The `shared` helper presses an export button,
 * takes the chooser intent that Robolectric recorded, checks its title and the shared file's name,
 * and reads that file from the cache directory.
 */
package com.altarel.tracker

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.altarel.tracker.data.EntryForm
import com.altarel.tracker.data.ExpenseLine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J9: History groups entries by month, reports a period, and writes and shares its four files. */
@Config(shadows = [PdfStandIn::class])
class HistoryTest : AppUiTest() {
    @Test fun monthsReportAndExports() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Duka Moja", "general") }
        rule.waitUntil(5_000) { vm.state.value.activeBiz != null }
        val bizId = vm.state.value.activeBiz!!.id
        val now = Date()
        // Another month of this same year (January takes February).
        val other = Calendar.getInstance().apply { add(Calendar.MONTH, if (get(Calendar.MONTH) == Calendar.JANUARY) 1 else -1) }.time
        rule.runOnUiThread {
            // This month: sales 2000, expense 500 and withdrawal 200. The other month: sales 800
            // only.
            vm.saveEntry(EntryForm(now, 2000.0, emptyList(), listOf(ExpenseLine("Stock, packaging", 500.0)), 200.0), null)
            vm.saveEntry(EntryForm(other, 800.0, emptyList(), emptyList(), 0.0), null)
        }
        rule.waitUntil(5_000) { vm.state.value.entries.size == 2 }

        node("History").performClick() // bottom tab
        // The margin counts withdrawals: (2000 - 500 - 200) / 2000 = 65%.
        waitText("Profit margin: 65.0%  |  Sales recorded: 1") // This Month: only today's entry
        // Sales, expenses, gross profit (2000 - 500) and net profit (1500 - 200).
        listOf("Ksh 2,000", "Ksh 500", "Ksh 1,500", "Ksh 1,300").forEach { assertTrue(it, has(it)) }
        click("This Year")
        waitText("Profit margin: 75.0%  |  Sales recorded: 2")
        // The year adds the 800: sales 2800, gross 2300 and net 2100, so 2100 / 2800 = 75%.
        listOf("Ksh 2,800", "Ksh 2,300", "Ksh 2,100").forEach { assertTrue(it, has(it)) }

        val cache = rule.activity.cacheDir
        // The expense category contains a comma, so the CSV expects it quoted.
        val report = shared("CSV Report", "Accounting report (CSV)", File(cache, "Report_year_$bizId.csv"))
        listOf("Period,This Year,", "Total Sales,2800.00", "Business Expenses,500.00", "Gross Profit,2300.00",
            "Personal Withdrawals,200.00", "Net Profit,2100.00", "Profit Margin (%),75.00", "Sales Recorded,2", "\"Stock, packaging\",500.00")
            .forEach { assertTrue(it, report.contains(it)) }
        val all = shared("All Records", "Export all records (CSV)", File(cache, "AllRecords_$bizId.csv"))
        // One row per entry: sales, expenses, withdrawals and net.
        assertTrue(all, all.contains("CashFlow,2000.00,500.00,200.00,1300.00") && all.contains("CashFlow,800.00,0.00,0.00,800.00"))
        val pdf = shared("Download / Share PDF", "Share report", File(cache, "pdfs/Duka_Moja_Report_year.pdf"))
        listOf("Duka Moja - Business Report", "Total Sales\n2,800\n", "Net Profit\n2,100\n", "Profit Margin\n75.0%")
            .forEach { assertTrue(it, pdf.contains(it)) }
        val hist = shared("History PDF", "Share history", File(cache, "pdfs/Duka_Moja_History.pdf"))
        assertTrue(hist, hist.contains("TOTAL\n-\n2,800\n500\n200\n2,100\n"))

        // Newest first, one header per month above its entries.
        val month = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        // The expected screen order is newest month first, each upper-cased month header followed
        // by that month's net line.
        val rows = listOf(now to "Net: Ksh 1,300", other to "Net: Ksh 800").sortedByDescending { it.first }
            .flatMap { (d, net) -> listOf(month.format(d).uppercase(), net) }
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(4); rule.waitForIdle() // the rows follow 4 fixed items
        val tops = rows.map { node(it).fetchSemanticsNode().boundsInRoot.top }
        // The tops must already be in ascending order with no two equal, which means the screen
        // shows the rows in exactly the expected order.
        assertEquals(tops.sorted().distinct(), tops)
    }

    private fun show(text: String) { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)); rule.waitForIdle() }

    /** Taps [button]; checks the chooser it starts shares [file], and returns the file's text. */
    private fun shared(button: String, title: String, file: File): String {
        val app = shadowOf(rule.activity.application)
        // Clearing first makes `nextStartedActivity` return only what this button starts.
        app.clearNextStartedActivities() // e.g. the notification permission request
        // The button may sit under the "Add Entry" button at the screen's edge: fire its click action.
        show(button); node(button).performScrollTo().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
        val chooser = app.nextStartedActivity
        // The latest toast is put in the message so that a failed export shows why no chooser
        // started; a null chooser fails here.
        assertEquals("toast: " + ShadowToast.getTextOfLatestToast(), Intent.ACTION_CHOOSER, chooser?.action)
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        // The file travels as the stream extra of the intent wrapped inside the chooser.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the file name is compared, because the URI path does not need to match the cache
        // path.
        assertTrue("$uri", uri.path!!.endsWith(file.name))
        assertTrue(file.path, file.length() > 0)
        return file.readText()
    }
}
