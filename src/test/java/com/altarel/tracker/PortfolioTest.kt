package com.altarel.tracker

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.altarel.tracker.data.EntryForm
import com.altarel.tracker.data.ExpenseLine
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J8: two businesses with activity show in the portfolio totals and in net-profit order. */
class PortfolioTest : AppUiTest() {
    @Test fun totalsAndRanking() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Alpha Shop", "general"); vm.addBusiness("Beta Shop", "general") }
        rule.waitUntil(5_000) { vm.state.value.businesses.size == 2 }
        // Alpha (added first) nets 600, Beta nets 4,000: the ranking must put Beta first.
        entry("Alpha Shop", EntryForm(Date(), 1000.0, emptyList(), listOf(ExpenseLine("Rent", 300.0)), 100.0))
        entry("Beta Shop", EntryForm(Date(), 5000.0, emptyList(), listOf(ExpenseLine("Stock", 1000.0)), 0.0))

        node("Portfolio").performClick() // bottom tab: not in a scroll container
        waitText("Ksh 4,600")
        listOf("Ksh 6,000", "Ksh 1,300", "Ksh 100").forEach { assertTrue(it, has(it)) }

        // Ranking cards are items 3 and 4 of the list (after heading, summary and month).
        assertEquals("Business Sales = Ksh 5,000", cardsAt(3).first())
        assertTrue(has("Ksh 4,000"))
        assertEquals("Business Sales = Ksh 1,000", cardsAt(4).last())
        assertTrue(has("Ksh 600"))
    }

    /** Scrolls list item [i] to the top; the ranking cards then composed, top to bottom. */
    private fun cardsAt(i: Int): List<String> {
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(i); rule.waitForIdle()
        return rule.onAllNodesWithText("Business Sales = ", substring = true).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.Text][0].text }
    }

    private fun entry(biz: String, form: EntryForm) {
        val before = vm.state.value.entries.size
        rule.runOnUiThread {
            vm.selectBusiness(vm.state.value.businesses.first { it.name == biz }.id)
            vm.saveEntry(form, null)
        }
        rule.waitUntil(5_000) { vm.state.value.entries.size == before + 1 }
    }
}
