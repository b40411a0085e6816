/*
 * Seeds a Bakery with raw Flour and a finished Bread whose recipe uses one Flour. It adds one
 * entry today and one two months ago. The test reads the dashboard's eight KPI cards by walking
 * the unmerged semantics tree, checks the advisor dialog text, and then switches to Year and reads
 * the cards again.
 */
package com.altarel.tracker

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.altarel.tracker.data.EntryForm
import com.altarel.tracker.data.ExpenseLine
import com.altarel.tracker.data.RecipeLine
import com.altarel.tracker.data.SoldItem
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

/** J3: the dashboard's KPI cards and the advisor show the figures computed from the entries; Month / Year switches them. */
class HomeTest : AppUiTest() {
    /**
     * The card labels in the order in which `kpis()` returns their amounts.
     */
    private val labels = listOf("NET PROFIT", "SALES", "EXPENSES", "WITHDRAWN (PERSONAL)", "TRUE PROFIT (SALES - ALL)",
        "DISCOUNTS", "PURCHASES", "STOCK VALUE")
    /**
     * Collects the text of the node and then of its children, depth first, in screen-tree order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
    /** Each card holds its label and its amount. */
    private fun kpis() = labels.map { l ->
        val card = rule.onNodeWithText(l, useUnmergedTree = true).fetchSemanticsNode().parent!!
        texts(card).also { assertEquals(l, it[0]) }.drop(1).joinToString()
    }
    private fun itemId(name: String): String {
        // `saveItem` completes later, so the test waits for the item before reading its id.
        rule.waitUntil(5_000) { vm.state.value.inventory.any { it.name == name } }
        return vm.state.value.inventory.first { it.name == name }.id
    }

    @Test fun kpisAdvisorAndRange() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Bakery", "general") }
        waitText("Bakery")
        // 5 units of flour bought for 500 (a purchase this month); bread costs 1 flour = 100.
        rule.runOnUiThread { vm.saveItem(null, "Flour", 500.0, 5.0, "raw", emptyList()) }
        val flour = itemId("Flour")
        // Flour costs 500 / 5 = 100 per unit, so one Bread's recipe costs 100.
        rule.runOnUiThread { vm.saveItem(null, "Bread", 450.0, 20.0, "finished", listOf(RecipeLine(flour, 1.0, "Flour"))) }
        val bread = itemId("Bread")
        val twoMonthsAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.time
        rule.runOnUiThread {
            // 3 breads listed at 1,350 sold for 1,200: a discount of 150.
            vm.saveEntry(EntryForm(Date(), 1200.0, listOf(SoldItem(bread, "Bread", 450.0, 3.0)),
                listOf(ExpenseLine("Rent", 200.0)), 100.0), null)
            vm.saveEntry(EntryForm(twoMonthsAgo, 1000.0, emptyList(), listOf(ExpenseLine("Rent", 300.0)), 50.0), null)
        }
        // Three entries are the two saved here plus the Flour purchase; Bread's stock of 17 is 20
        // - 3 sold.
        rule.waitUntil(5_000) { vm.state.value.entries.size == 3 && vm.state.value.inventory.any { it.stock == 17.0 } }
        rule.waitForIdle()

        // This month: sales 1200, and expenses 700 are rent 200 plus the Flour purchase of 500.
        // The net profit is 1200 - 700 - 100 withdrawn = 400, and the discount is 3 x 450 - 1200 =
        // 150.
        assertEquals(listOf("Ksh 400", "Ksh 1,200", "Ksh 700", "Ksh 100", "Ksh 400", "Ksh 150", "Ksh 500", "Ksh 200"), kpis())

        click("Business Advice")
        waitText("Business Advisor")
        // The margin is (1200 - 700) / 1200 = 41.7%, and expenses are 700 / 1200 = 58.3%.
        assertEquals(listOf("Business Advisor",
            "Strong Profitability: Your gross profit margin is excellent at 41.7%. Focus on maintaining your current pricing and cost structure.",
            "High Expenses: Expenses consume 58.3% of your revenue.",
            "Inventory Alert: 1 items are running low on stock.",
            "Automated analysis of this month's data.", "Close"),
            texts(rule.onNode(isDialog(), useUnmergedTree = true).fetchSemanticsNode()))
        node("Close").performClick(); rule.waitForIdle()

        click("Year")
        // The year adds the older entry: sales 2200, expenses 1000, withdrawn 150, and net 2200 -
        // 1000 - 150 = 1050.
        rule.waitUntil(5_000) { kpis()[1] == "Ksh 2,200" }
        assertEquals(listOf("Ksh 1,050", "Ksh 2,200", "Ksh 1,000", "Ksh 150", "Ksh 1,050", "Ksh 150", "Ksh 500", "Ksh 200"), kpis())
    }
}
