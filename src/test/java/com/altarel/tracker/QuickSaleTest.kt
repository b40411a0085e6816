/*
 * Seeds a Kiosk with Soda and Bread that track stock and a Haircut service with null stock. It
 * taps "+" on the rows, logs the sale, and checks the stock map, the single entry and the toast.
 * UNDO must then bring back the seeded stock and remove the entry.
 */
package com.altarel.tracker

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** J4: a quick sale takes stock-tracked items out of stock and leaves a service without stock;
 * UNDO puts the stock and the entry back. */
class QuickSaleTest : AppUiTest() {
    /**
     * Maps each name to its stock; Haircut maps to null, so equality also checks that it stays
     * untracked.
     */
    private fun stock() = vm.state.value.inventory.associate { it.name to it.stock }
    /** Taps "+" on an item's row; the rows follow the catalog's order. */
    private fun plus(name: String) {
        // Uses the item's position in the inventory list as the index of its "+" button.
        val i = vm.state.value.inventory.indexOfFirst { it.name == name }
        rule.onAllNodesWithText("+")[i].performClick(); rule.waitForIdle()
    }

    @Test fun sellThenUndo() {
        signUp()
        rule.runOnUiThread { vm.addBusiness("Kiosk", "general") }
        waitText("Kiosk")
        rule.runOnUiThread {
            vm.saveItem(null, "Soda", 60.0, 10.0, "retail", emptyList())
            vm.saveItem(null, "Bread", 50.0, 5.0, "retail", emptyList())
            vm.saveItem(null, "Haircut", 150.0, null, "service", emptyList())
        }
        rule.waitUntil(5_000) { stock() == mapOf("Soda" to 10.0, "Bread" to 5.0, "Haircut" to null) }

        click("Quick Sale")
        waitText("Soda")
        plus("Soda"); plus("Soda"); plus("Bread"); plus("Haircut")
        // 2 x 60 + 50 + 150 = 320.
        waitText("Total: Ksh 320")
        node("Log Sale").performClick(); rule.waitForIdle()

        waitText("UNDO")
        // Soda 10 - 2 and Bread 5 - 1; Haircut stays null.
        assertEquals(mapOf("Soda" to 8.0, "Bread" to 4.0, "Haircut" to null), stock())
        assertEquals(listOf(320.0), vm.state.value.entries.map { it.sales })
        assertEquals(mapOf("Soda" to 2.0, "Bread" to 1.0, "Haircut" to 1.0), vm.state.value.entries[0].itemsSold.associate { it.name to it.qty })
        waitToast("Sale logged: Ksh 320")

        node("UNDO").performClick(); rule.waitForIdle()
        rule.waitUntil(5_000) { stock() == mapOf("Soda" to 10.0, "Bread" to 5.0, "Haircut" to null) && vm.state.value.entries.isEmpty() }
        waitToast("Sale undone, stock restored.")
        assertFalse(has("UNDO"))
    }
}
