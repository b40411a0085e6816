/*
 * Drives the Add Entry form and the History cards with Soda (stock 10) and Bread (stock 4) in the
 * catalog. After each action it checks `vm.state`: an item sale lowers that item's stock, and a
 * restock expense raises it. Editing an entry replaces its stock effect, and deleting it reverses
 * that effect completely.
 */
package com.altarel.tracker

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** J5: a cash-flow entry is refused empty, saved, edited and deleted from History; stock follows. */
class EntryTest : AppUiTest() {
    /**
     * Finds the item by name and reads its current stock; `first` throws if the item is absent.
     */
    private fun stock(name: String) = vm.state.value.inventory.first { it.name == name }.stock
    private fun pick(label: String, option: String) { click(label); click(option) }
    /**
     * Scrolls the first scrollable container until a node with this text exists; this fails if the
     * text never appears.
     */
    private fun see(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Finds an icon button by its content description, so this works only while a single card
     * carries that description.
     */
    private fun onCard(desc: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(desc))
        rule.onNodeWithContentDescription(desc).performClick(); rule.waitForIdle()
    }

    @Test fun addEditDeleteEntry() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Duka", "general") }
        rule.waitUntil(5_000) { vm.state.value.activeBiz != null }
        rule.runOnUiThread {
            vm.saveItem(null, "Soda", 50.0, 10.0, "retail", emptyList())
            vm.saveItem(null, "Bread", 60.0, 4.0, "retail", emptyList())
        }
        rule.waitUntil(5_000) { vm.state.value.inventory.size == 2 }

        click("Add Entry")
        click("Save Entry")
        assertEquals("Entry must include Sales, Expenses, or Personal Withdrawal.", ShadowToast.getTextOfLatestToast())
        assertTrue(has("Add Cash Flow Event") && vm.state.value.entries.isEmpty())

        pick("Pick an item sold", "Soda  (Ksh 50)")
        // The quantity field is cleared first so that the typed 3 replaces whatever it held.
        node("Qty").performTextClearance(); type("Qty", "3"); click("Add Sale")
        type("Amount", "200")
        // `onNode` requires the form to have exactly one toggleable control; it is switched on
        // before the restock fields are filled.
        rule.onNode(isToggleable()).performScrollTo().performClick(); rule.waitForIdle()
        pick("Item restocked", "Bread  (4 in stock)")
        type("Quantity restocked", "6"); click("+ Add expense")
        assertTrue(has("Restock: 6 x Bread"))
        type("Personal Withdrawal (Ksh)", "100")
        click("Save Entry")
        rule.waitUntil(5_000) { vm.state.value.entries.size == 1 }
        // Soda 10 - 3 = 7 and Bread 4 + 6 = 10.
        assertEquals(7.0, stock("Soda")); assertEquals(10.0, stock("Bread"))

        click("History")
        // Cash 150 is 3 x 50 of Soda; Exp 200 and Withd 100 are the typed amounts.
        see("Cash: 150 | Exp: 200 | Withd: 100")
        // 150 - 200 - 100 = -150.
        assertTrue(has("Net Cash Outflow") && has("Net: Ksh -150"))

        onCard("Edit")
        waitText("Edit Cash Flow Event")
        // Adding 2 more Soda makes 5 sold: Cash 250 and Soda stock 10 - 5 = 5, while the restock
        // of Bread is kept.
        pick("Pick an item sold", "Soda  (Ksh 50)")
        node("Qty").performTextClearance(); type("Qty", "2"); click("Add Sale")
        click("Update Entry")
        see("Cash: 250 | Exp: 200 | Withd: 100")
        assertEquals(1, vm.state.value.entries.size)
        assertEquals(5.0, stock("Soda")); assertEquals(10.0, stock("Bread"))

        onCard("Delete")
        click("Delete")
        see("No entries in this period.")
        assertTrue(vm.state.value.entries.isEmpty())
        // Deleting the entry returns both items to their seeded stock.
        assertEquals(10.0, stock("Soda")); assertEquals(4.0, stock("Bread"))
    }
}
