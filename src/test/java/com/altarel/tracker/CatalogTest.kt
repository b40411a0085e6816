/*
 * Runs the catalog flow through the UI after signing up and adding a business directly through the
 * view model. It adds a retail, a service, a raw and a produced item through the add sheet, checks
 * the stored inventory and the single purchase entry, and produces 3 cakes from the flour recipe.
 * It then exports CSV and PDF, checking both the file written to the cache directory and the share
 * chooser intent that follows each export.
 */
package com.altarel.tracker

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J6: retail, service, raw and finished items are added; one is produced; CSV and PDF are exported. */
@Config(shadows = [PdfStandIn::class])
class CatalogTest : AppUiTest() {
    /** The last match: a menu option rather than the list row behind it. */
    private fun option(text: String) { rule.onAllNodesWithText(text).onLast().performClick(); rule.waitForIdle() }
    /**
     * Looks up by name in the view model's inventory; throws NoSuchElementException when no item
     * has that name.
     */
    private fun item(name: String) = vm.state.value.inventory.first { it.name == name }

    /** Fills the add-item sheet; a null type keeps the default (retail). */
    private fun addItem(name: String, type: String?, priceLabel: String, price: String, stock: String?) {
        // The sheet is left open so that a caller can add recipe lines before clicking save.
        click("+ Add Catalog Item")
        type("Item/Service Name", name)
        // The Type dropdown's option is taken as the last match, above the list row with the same
        // text.
        if (type != null) { click("Type"); option(type) }
        type(priceLabel, price)
        // A null stock skips the field; the service and the produced item are entered without one.
        stock?.let { type("Stock quantity", it) }
    }

    /** The next started activity is a share chooser sending [file] as [mime]. */
    @Suppress("DEPRECATION")
    private fun assertShared(file: String, mime: String) {
        // Robolectric pops the next started intent recorded on the application, so each export
        // must be checked right after it is clicked.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mime, send.type)
        // Only the end of the shared URI's path is compared, matching the cache-relative file
        // name.
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith(file))
    }

    @Test fun addProduceAndExport() {
        signUp()
        // The business is added on the UI thread without the dialog; waiting for it to become
        // active gives the Catalog screen a business to work on.
        rule.runOnUiThread { vm.addBusiness("Bakery", "general") }
        rule.waitUntil(5_000) { vm.state.value.activeBiz != null }
        click("Catalog")

        addItem("Soda", null, "Selling price per unit (Ksh)", "50", "10"); click("Save Item to Catalog")
        addItem("Delivery, \"local\"", "Service (No Stock Tracking)", "Service price (Ksh)", "100", null); click("Save Item to Catalog")
        // Flour is entered as a 500 batch for 10 units; the stored unit price becomes 500/10 = 50,
        // and one purchase entry of 500 with restock quantity 10 is recorded.
        addItem("Flour", "Raw Material (Used for Production)", "Total batch cost (Ksh) - all units bought", "500", "10")
        click("Save Item to Catalog")
        addItem("Cake", "Produced Good (Made from Raw Materials)", "Selling price per unit (Ksh)", "200", null)
        // The recipe uses 2 Flour per Cake.
        click("Raw material"); option("Flour"); type("Qty", "2"); click("Add Material to Recipe")
        assertTrue(has("2 x Flour"))
        click("Save Item to Catalog")
        rule.waitUntil(5_000) { vm.state.value.inventory.size == 4 }

        assertEquals(null, item("Delivery, \"local\"").stock)
        assertEquals(50.0, item("Flour").price, 0.0)
        // single throws unless exactly one entry exists: only the Flour purchase creates one.
        val purchase = vm.state.value.entries.single()
        assertEquals(500.0, purchase.totalCosts, 0.0)
        assertEquals(listOf("Raw Materials" to 10.0), purchase.expenses.map { it.category to it.restockQty })

        click("Produce Item")
        // With a quantity of 3 the recipe needs 3*2 = 6 Flour out of the 10 on hand, which the
        // dialog marks as enough.
        rule.onNodeWithText("Quantity").performTextReplacement("3"); rule.waitForIdle()
        assertTrue(has("6x Flour (Have 10) ✓"))
        click("Confirm")
        // Production raises Cake to 3, lowers Flour to 10 - 6 = 4 and records a Production entry.
        rule.waitUntil(5_000) { item("Cake").stock == 3.0 }
        assertEquals(4.0, item("Flour").stock)
        assertTrue(vm.state.value.entries.any { it.entryType == "Production" && it.producedQty == 3.0 })

        click("Export Catalog as CSV")
        val csv = File(rule.activity.cacheDir, "Catalog.csv").readText()
        // Each row's value is price times stock: Soda 50*10 = 500, Flour 50*4 = 200, Cake 200*3 =
        // 600. The last column reads 0.00, 50.00 and 100.00 for Cake, that is 2 Flour at 50.
        assertTrue(csv, csv.contains("Soda,retail,50.00,10.0,500.00,0.00"))
        assertTrue(csv, csv.contains("Flour,raw,50.00,4.0,200.00,50.00"))
        assertTrue(csv, csv.contains("Cake,finished,200.00,3.0,600.00,100.00"))
        // Following CSV quoting, the name is wrapped in quotes with its inner quotes doubled; the
        // service shows N/A for stock and a bare 0.
        assertTrue(csv, csv.contains("\"Delivery, \"\"local\"\"\",service,100.00,N/A,0.00,0")) // quoted: a comma and quotes
        assertShared("/Catalog.csv", "text/csv")

        click("Export Catalog as PDF")
        // The PDF is written under the cache's pdfs folder and named after the active business.
        assertTrue(File(rule.activity.cacheDir, "pdfs/Bakery_Catalog.pdf").length() > 0)
        assertShared("/pdfs/Bakery_Catalog.pdf", "application/pdf")
    }
}
