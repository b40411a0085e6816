/*
 * Drives the Credit screen through a whole debt lifecycle with the shared view model `vm` and the
 * `AppUiTest` helpers. A business and a Soda item with stock 10 are created straight through `vm`
 * on the UI thread, and the test waits for `vm.state` to show them before it touches the screen.
 * Each step then checks both the screen and `vm.state`: stock falls by every quantity sold,
 * receivables appear with the expected amounts, and a payment becomes an entry. Later steps find
 * their cards by amounts that earlier steps created, so the steps must run in this order.
 */
package com.altarel.tracker

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** J7: credit sales are recorded (the second for a saved customer), edited, paid and deleted. */
class CreditTest : AppUiTest() {
    /**
     * Clicks the last node with this text, so an open menu's option is chosen over any earlier
     * node that shows the same words.
     */
    private fun option(text: String) { rule.onAllNodesWithText(text).onLast().performClick(); rule.waitForIdle() }
    /**
     * `single()` throws unless the catalog holds exactly one item, which is only Soda in this
     * test.
     */
    private fun stock() = vm.state.value.inventory.single().stock
    /** A button of the card showing [amount]. */
    private fun onCard(label: String, amount: String) {
        // Scrolls the list until the amount shows, then clicks the button whose parent also holds
        // that amount, which is the button inside that card.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(amount))
        rule.onNode(hasText(label) and hasParent(hasAnyChild(hasText(amount)))).performScrollTo().performClick(); rule.waitForIdle()
    }
    /**
     * Opens the item picker, chooses Soda and replaces the quantity before adding the line.
     */
    private fun addSoda(qty: String) {
        click("Pick an item"); option("Soda  (Ksh 50)")
        node("Qty").performTextReplacement(qty); click("Add item")
    }

    @Test fun recordEditPayDelete() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Duka", "general") }
        rule.waitUntil(5_000) { vm.state.value.activeBiz != null }
        rule.runOnUiThread { vm.saveItem(null, "Soda", 50.0, 10.0, "retail", emptyList()) }
        rule.waitUntil(5_000) { vm.state.value.inventory.isNotEmpty() }
        click("Credit")

        click("＋ New Credit Record & Itemized Sale")
        addSoda("2")
        click("Save Credit")
        // Items alone are not enough: with no customer name the save is refused with a toast, and
        // the form stays open.
        assertEquals("Please fill in Customer Name and a valid Amount.", ShadowToast.getTextOfLatestToast())
        assertTrue(has("Record Credit Sale") && vm.state.value.receivables.isEmpty())
        type("Name", "Mary"); type("Phone", "0712345678")
        click("Save Credit")
        rule.waitUntil(5_000) { vm.state.value.customers.size == 1 }
        // Two Soda were sold: 10 - 2 = 8.
        assertEquals(8.0, stock())

        click("＋ New Credit Record & Itemized Sale")
        click("Pick a saved customer"); option("Mary  (0712345678)")
        addSoda("1")
        click("Save Credit")
        rule.waitUntil(5_000) { vm.state.value.receivables.size == 2 }
        // The second debt is one Soda at 50, so it is the receivable with amount 50; the first is
        // 2 x 50 = 100, and together they give 150.
        val second = vm.state.value.receivables.single { it.amount == 50.0 }
        assertEquals("Mary" to "0712345678", second.customerName to second.customerPhone)
        assertEquals(7.0, stock())
        waitText("Ksh 150")

        onCard("✏️ Edit", "Ksh 100")
        waitText("Edit Credit Sale")
        addSoda("1") // the edit takes one more Soda from stock
        // The amount is overwritten by hand, so the total becomes 80 + 50 = 130 even though an
        // item was added; the stock falls again, from 7 to 6.
        node("Amount").performTextReplacement("80")
        click("Save Credit")
        rule.waitUntil(5_000) { vm.state.value.receivables.any { it.amount == 80.0 } }
        waitText("Ksh 130")
        assertEquals(6.0, stock())

        onCard("✅ Paid", "Ksh 80")
        click("Mark Paid")
        rule.waitUntil(5_000) { vm.state.value.receivables.single { it.amount == 80.0 }.isPaid }
        // Marking the debt paid creates the only entry, a PaymentReceived with 80 as its sales.
        val payment = vm.state.value.entries.single()
        assertEquals("PaymentReceived" to 80.0, payment.entryType to payment.sales)
        // A paid debt leaves the outstanding list, so only the 50 card remains.
        rule.waitUntil(5_000) { !has("Ksh 80") && has("Ksh 50") }
        click("History")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Payment Received"))
        assertTrue(has("Cash: 80"))

        click("Credit")
        onCard("✏️ Edit", "Ksh 50")
        click("Delete this credit")
        click("Delete")
        waitText("No outstanding credit for this business.")
        // Deleting the unpaid 50 debt leaves only the paid 80 receivable in state, and the screen
        // shows none outstanding.
        assertEquals(listOf(80.0), vm.state.value.receivables.map { it.amount })

        // A simple debt: a name and an amount, no items.
        click("＋ New Credit Record & Itemized Sale")
        // No items are picked; a typed name and amount are enough to save.
        type("Name", "John"); type("Amount", "30")
        click("Save Credit")
        rule.waitUntil(5_000) { vm.state.value.receivables.any { it.amount == 30.0 && it.customerName == "John" } }
        waitText("Ksh 30")
    }
}
