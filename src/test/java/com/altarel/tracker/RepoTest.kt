/*
 * Runs `Repo` against `FirebaseFirestore.getInstance()` under Robolectric, with a fresh random uid
 * for each test instance. The helpers read one current snapshot of the inventory flow, and that
 * snapshot is passed to every stock-changing call. The tests cover how an entry's sold items and
 * restocks move stock when it is saved, edited and deleted; production by recipe and its reversal;
 * and credit sales, new customers and payment.
 */
package com.altarel.tracker

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.altarel.tracker.data.*
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepoTest {
    private val repo = Repo(FirebaseFirestore.getInstance())
    /**
     * A random uid keeps each test's documents apart from those of other tests.
     */
    private val uid = UUID.randomUUID().toString()
    private val biz = Business("b1", "Duka", "retail_kiosk")

    /**
     * `first()` takes the flow's first emission as the current state.
     */
    private suspend fun inv() = repo.inventory(uid).first()
    private suspend fun item(name: String) = inv().single { it.name == name }
    private suspend fun stocks() = inv().associate { it.name to it.stock }
    private suspend fun add(name: String, price: Double, stock: Double?, type: String) {
        repo.saveInventoryItem(uid, biz.id, name, price, stock, type)
    }

    @Test fun entryEditReplacesItsStockEffectAndDeleteUndoesIt() = runBlocking {
        add("Soda", 50.0, 10.0, "retail"); add("Sugar", 100.0, 2.0, "raw"); add("Haircut", 200.0, null, "service")
        val (soda, sugar, cut) = listOf("Soda", "Sugar", "Haircut").map { item(it) }
        repo.saveEntry(uid, biz, EntryForm(Date(), 350.0,
            listOf(SoldItem(soda.id, "Soda", 50.0, 3.0), SoldItem(cut.id, "Haircut", 200.0, 1.0), SoldItem("custom", "Tip", 0.0, 1.0)),
            listOf(ExpenseLine("Stock / Restock", 500.0, sugar.id, 5.0, "Sugar")), 0.0), null, inv())
        // Soda 10 - 3 = 7 and Sugar 2 + 5 = 7; the Tip line's id matches no item and moves
        // nothing.
        assertEquals(mapOf("Soda" to 7.0, "Sugar" to 7.0, "Haircut" to null), stocks())
        val saved = repo.entries(uid).first().single()
        repo.saveEntry(uid, biz, EntryForm(Date(), 50.0, listOf(SoldItem(soda.id, "Soda", 50.0, 1.0)),
            listOf(ExpenseLine("Stock / Restock", 200.0, sugar.id, 2.0, "Sugar")), 0.0), saved, inv())
        // Saving over `saved` replaces its effect: Soda 10 - 1 = 9 and Sugar 2 + 2 = 4.
        assertEquals(mapOf("Soda" to 9.0, "Sugar" to 4.0, "Haircut" to null), stocks())
        repo.deleteEntry(uid, repo.entries(uid).first().single(), inv())
        // Deleting the edited entry returns every stock to its starting value.
        assertEquals(mapOf("Soda" to 10.0, "Sugar" to 2.0, "Haircut" to null), stocks())
        assert(repo.entries(uid).first().isEmpty())
    }

    @Test fun productionMovesStockByRecipeAtomicallyAndDeletionReturnsIt() = runBlocking {
        // 10 kg bought for 100: stored at 10 per kg, logged as a restock purchase
        repo.saveItem(uid, biz, null, "Flour", 100.0, 10.0, "raw", emptyList())
        val flour = item("Flour")
        // The Bread cost is 0.5 x 10 = 5 per loaf.
        repo.saveItem(uid, biz, null, "Bread", 60.0, 0.0, "finished", listOf(RecipeLine(flour.id, 0.5)))
        // The only entry so far is Flour's purchase.
        val purchase = repo.entries(uid).first().single()
        assertEquals(100.0, Calc.kpis(listOf(purchase), emptyList()).purchases, 0.0)
        assertEquals(listOf(10.0, 5.0), listOf(flour.cogs, item("Bread").cogs))

        repo.produce(uid, biz, item("Bread"), 4)
        // Four loaves use 4 x 0.5 = 2 Flour: 10 - 2 = 8.
        assertEquals(mapOf("Flour" to 8.0, "Bread" to 4.0), stocks())
        val prod = repo.entries(uid).first().single { it.entryType == "Production" }
        assertEquals(4.0, prod.producedQty!!, 0.0)
        repo.deleteEntry(uid, prod, inv())
        assertEquals(mapOf("Flour" to 10.0, "Bread" to 0.0), stocks())

        // a recipe line whose raw item is gone: nothing is produced or consumed
        val broken = item("Bread").copy(recipe = listOf(RecipeLine(flour.id, 0.5), RecipeLine("deleted", 1.0)))
        // Production fails as a whole, so neither stock changes and no entry is added.
        assertThrows(Exception::class.java) { runBlocking { repo.produce(uid, biz, broken, 2) } }
        assertEquals(mapOf("Flour" to 10.0, "Bread" to 0.0), stocks())
        assertEquals(1, repo.entries(uid).first().size)
    }

    @Test fun creditSaleTakesTrackedStockAddsNewCustomersAndPaymentIsRecorded() = runBlocking {
        add("Soda", 50.0, 10.0, "retail"); add("Haircut", 200.0, null, "service")
        val (soda, cut) = listOf(item("Soda"), item("Haircut"))
        val items = listOf(SoldItem(soda.id, "Soda", 50.0, 2.0), SoldItem(cut.id, "Haircut", 200.0, 1.0))
        // Ann is new, so she is saved as a customer; 2 Soda leave stock and the service has no
        // stock to change.
        repo.saveCredit(uid, biz, CreditForm("Ann", "0712345678", 300.0, items), null, inv(), repo.customers(uid).first())
        assertEquals(mapOf("Soda" to 8.0, "Haircut" to null), stocks())
        val debt = repo.receivables(uid).first().single()
        // The description joins each quantity and name in line order.
        assertEquals(listOf("2x Soda, 1x Haircut", false), listOf(debt.itemDescription, debt.isPaid))
        // same name in other case, or no phone: no new customer
        repo.saveCredit(uid, biz, CreditForm("ANN", "0799", 50.0, items.take(1)), null, inv(), repo.customers(uid).first())
        repo.saveCredit(uid, biz, CreditForm("Ben", "", 50.0, emptyList()), null, inv(), repo.customers(uid).first())
        assertEquals(listOf("Ann" to "0712345678"), repo.customers(uid).first().map { it.name to it.phone })
        // Ann's second debt took one more Soda (8 - 1 = 7)? No: it sold `items.take(1)`, the
        // 2-Soda line, so 8 - 2 = 6; Ben's debt has no items.
        assertEquals(6.0, item("Soda").stock!!, 0.0)

        repo.markPaid(uid, biz, debt)
        assert(repo.receivables(uid).first().single { it.id == debt.id }.isPaid)
        val pay = repo.entries(uid).first().single()
        // Paying writes a PaymentReceived entry for the debt's amount, linked to it by id.
        assertEquals(listOf<Any?>("PaymentReceived", 300.0, debt.id), listOf(pay.entryType, pay.sales, pay.relatedReceivableId))
        // the payment is cash in, not a second sale
        val k = Calc.kpis(listOf(pay), repo.receivables(uid).first())
        // Accrued sales are the three credit amounts, 300 + 50 + 50 = 400, and the 100 still owed
        // is the two unpaid 50s.
        assertEquals(listOf(400.0, 100.0, 300.0), listOf(k.salesAccrual, k.receivables, k.trueProfit))
    }
}
