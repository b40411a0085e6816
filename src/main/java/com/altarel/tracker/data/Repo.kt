/*
 * Maps the documents under users/{uid} in Firestore to the app's models and writes them back.
 * Reads are callbackFlows over snapshot listeners, decoded by lenient helpers that turn missing
 * fields into defaults. Writes that move stock first sum per-item changes into a map through
 * addDelta. applyDeltas then adds those changes as increment updates to the same WriteBatch as the
 * entry or receivable write, and the batch is committed once. Callers pass the current inventory
 * list so that untracked items are skipped. An edit reverses the old record's stock effect before
 * it applies the new one.
 */
package com.altarel.tracker.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/** Per-user Firestore access. All reads stream as Flows backed by snapshot listeners. */
class Repo(private val db: FirebaseFirestore = Firebase.firestore) {

    /**
     * Every collection this class touches is nested under this user document.
     */
    private fun user(uid: String) = db.collection("users").document(uid)
    private fun col(uid: String, name: String) = user(uid).collection(name)

    // ---------- decode helpers ----------
    private fun d(v: Any?): Date? = (v as? Timestamp)?.toDate()
    /**
     * Non-numeric or missing values read as 0.0, so absent amounts count as zero rather than
     * failing the decode.
     */
    private fun n(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0
    /**
     * Because of type erasure, the cast only tests that the value is a List. A null or non-list
     * value gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun maps(v: Any?): List<Map<String, Any?>> = (v as? List<Map<String, Any?>>) ?: emptyList()

    /**
     * A line with no itemId becomes "custom", which addDelta ignores, so such lines never move
     * stock.
     */
    private fun sold(v: Any?): List<SoldItem> = maps(v).map {
        SoldItem(it["itemId"] as? String ?: "custom", it["name"] as? String ?: "",
            n(it["price"]), n(it["qty"]))
    }

    /**
     * A document for which map returns null is dropped by mapNotNull instead of ending the stream.
     */
    private fun <T> listen(q: Query, map: (DocumentSnapshot) -> T?): Flow<List<T>> =
        callbackFlow {
            // A listener error closes the flow with that exception, so collectors see the failure
            // and no further updates arrive.
            val reg = q.addSnapshotListener { snap, e ->
                if (e != null) { close(e); return@addSnapshotListener }
                // A null snapshot is emitted as an empty list.
                trySend(snap?.documents?.mapNotNull { map(it) } ?: emptyList())
            }
            // callbackFlow requires awaitClose. The listener is removed here when the collector
            // cancels.
            awaitClose { reg.remove() }
        }

    // ---------- streams ----------
    fun userDoc(uid: String): Flow<UserDoc?> = callbackFlow {
        // Emits null while the user document does not exist, for example before ensureUserDoc has
        // run.
        val reg = user(uid).addSnapshotListener { s, e ->
            if (e != null) { close(e); return@addSnapshotListener }
            if (s == null || !s.exists()) trySend(null) else trySend(
                UserDoc(
                    name = s.getString("name") ?: "",
                    email = s.getString("email") ?: "",
                    joinedAt = d(s.get("joinedAt")),
                    subscriptionStatus = s.getString("subscriptionStatus") ?: "FREE",
                    subscriptionPlan = s.getString("subscriptionPlan"),
                    subscriptionExpiresAt = d(s.get("subscriptionExpiresAt")),
                )
            )
        }
        awaitClose { reg.remove() }
    }

    /**
     * Oldest business first. The type defaults to "general".
     */
    fun businesses(uid: String) =
        listen(col(uid, "businesses").orderBy("createdAt", Query.Direction.ASCENDING)) { s ->
            Business(s.id, s.getString("name") ?: "", s.getString("type") ?: "general")
        }

    /**
     * Newest entry first. A missing date decodes to the current time at each emission.
     */
    fun entries(uid: String) =
        listen(col(uid, "entries").orderBy("date", Query.Direction.DESCENDING)) { s ->
            Entry(
                id = s.id,
                businessId = s.getString("businessId") ?: "",
                date = d(s.get("date")) ?: Date(),
                entryType = s.getString("entryType") ?: "CashFlow",
                sales = n(s.get("sales")),
                totalCosts = n(s.get("totalCosts")),
                personalWithdrawals = n(s.get("personalWithdrawals")),
                itemsSold = sold(s.get("itemsSold")),
                expenses = maps(s.get("expenses")).map {
                    // restockQty stays null when absent, and entryDeltas uses that null to tell
                    // plain expenses from restocks.
                    ExpenseLine(
                        category = it["category"] as? String ?: "Other",
                        amount = n(it["amount"]),
                        restockItemId = it["restockItemId"] as? String,
                        restockQty = (it["restockQty"] as? Number)?.toDouble(),
                        restockItemName = it["restockItemName"] as? String,
                    )
                },
                producedItemName = s.getString("producedItemName"),
                producedQty = (s.get("producedQty") as? Number)?.toDouble(),
                producedItemId = s.getString("producedItemId"),
                relatedReceivableId = s.getString("relatedReceivableId"),
                createdAt = d(s.get("createdAt")),
            )
        }

    /**
     * Not ordered or filtered by business. Each emission recomputes cogs against the full item
     * list of that same emission, so a recipe always prices with current raw prices.
     */
    fun inventory(uid: String) = listen(col(uid, "inventory")) { s ->
        InventoryItem(
            id = s.id,
            businessId = s.getString("businessId") ?: "",
            name = s.getString("name") ?: "",
            price = n(s.get("price")),
            stock = (s.get("stock") as? Number)?.toDouble(),
            itemType = s.getString("itemType") ?: "retail",
            recipe = maps(s.get("recipe")).map { r ->
                RecipeLine(r["itemId"] as? String ?: "", n(r["qty"]), r["name"] as? String ?: "")
            },
        )
    }.map { items -> items.map { it.copy(cogs = unitCost(it, items)) } }

    /** Cost per unit: a raw item's price; a finished item's recipe priced at its raw items. */
    private fun unitCost(item: InventoryItem, all: List<InventoryItem>): Double? = when (item.itemType) {
        "raw" -> item.price
        "finished" -> item.recipe.sumOf { line -> line.qty * (all.find { it.id == line.itemId }?.price ?: 0.0) }
        else -> null
    }

    /**
     * Newest receivable first, by createdAt.
     */
    fun receivables(uid: String) =
        listen(col(uid, "receivables").orderBy("createdAt", Query.Direction.DESCENDING)) { s ->
            Receivable(
                id = s.id,
                businessId = s.getString("businessId") ?: "",
                customerName = s.getString("customerName") ?: "",
                customerPhone = s.getString("customerPhone") ?: "",
                itemDescription = s.getString("itemDescription") ?: "",
                amount = n(s.get("amount")),
                isPaid = s.getBoolean("isPaid") ?: false,
                date = d(s.get("date")),
                itemsSold = sold(s.get("itemsSold")),
            )
        }

    fun customers(uid: String) = listen(col(uid, "customers")) { s ->
        Customer(s.id, s.getString("name") ?: "", s.getString("phone") ?: "")
    }

    // ---------- subscription / profile ----------
    /** Creates the user doc if it's missing. */
    suspend fun ensureUserDoc(uid: String, email: String, name: String) {
        // set replaces the whole document, so the early return below keeps existing subscription
        // fields from being overwritten.
        val ref = user(uid)
        val snap = ref.get().await()
        if (snap.exists()) return
        ref.set(mapOf(
            "name" to name,
            "email" to email,
            "joinedAt" to FieldValue.serverTimestamp(),
            "subscriptionStatus" to "FREE",
        )).await()
    }

    /**
     * update fails if the user document does not exist; only the status field changes.
     */
    suspend fun healExpired(uid: String) {
        user(uid).update("subscriptionStatus", "EXPIRED").await()
    }

    suspend fun activateSubscription(uid: String, plan: Plan, ref: String, currentExpiry: Date?) {
        // A renewal extends a still-valid expiry, otherwise it starts from now. Example: expiry 10
        // days ahead plus MONTHLY gives that date plus one month; an expiry in the past gives now
        // plus one month.
        val base = if (currentExpiry != null && currentExpiry.after(Date())) currentExpiry else Date()
        // Calendar.add handles month lengths, so Jan 31 plus one month lands on the last day of
        // February.
        val cal = Calendar.getInstance().apply { time = base }
        when (plan) {
            Plan.MONTHLY -> cal.add(Calendar.MONTH, 1)
            Plan.YEARLY -> cal.add(Calendar.YEAR, 1)
            // Effectively never expires: far-future date.
            Plan.LIFETIME -> cal.add(Calendar.YEAR, 100)
        }
        // The expiry is computed from the device clock, while paidAt uses server time.
        user(uid).update(mapOf(
            "subscriptionStatus" to "ACTIVE",
            "subscriptionPlan" to plan.id,
            "paidAt" to FieldValue.serverTimestamp(),
            "subscriptionExpiresAt" to Timestamp(cal.time),
            "paymentRef" to ref,
            "paymentMethod" to "Paystack",
        )).await()
    }

    // ---------- businesses ----------
    suspend fun addBusiness(uid: String, name: String, type: String) {
        // add assigns a generated document id.
        col(uid, "businesses").add(mapOf(
            "name" to name, "type" to type,
            "createdAt" to FieldValue.serverTimestamp(),
        )).await()
    }

    suspend fun renameBusiness(uid: String, id: String, name: String, type: String) {
        col(uid, "businesses").document(id).update(mapOf("name" to name, "type" to type)).await()
    }

    suspend fun deleteBusiness(uid: String, id: String) {
        // Only the business document is removed. Entries, inventory and receivables carrying its
        // id are left as they are.
        col(uid, "businesses").document(id).delete().await()
    }

    // ---------- quick sale ----------
    private fun soldMaps(items: List<SoldItem>) = items.map {
        // Field names match what sold() decodes.
        mapOf("itemId" to it.itemId, "name" to it.name, "price" to it.price, "qty" to it.qty)
    }

    /** Quick Sale: create an entry + decrement stock for stock-tracked items, atomically.
     * Returns the new entry's id. */
    suspend fun quickSale(uid: String, biz: Business, items: List<SoldItem>, inv: List<InventoryItem>): String {
        // Example: 2 × 3.5 plus 1 × 10 gives sales of 17.
        val total = items.sumOf { it.price * it.qty }
        // document() creates the id locally, so it can be returned before and after the commit.
        val ref = col(uid, "entries").document()
        val batch = db.batch()
        // No costs are recorded, so profit equals sales.
        batch.set(ref, mapOf(
            "date" to Timestamp.now(),
            "sales" to total,
            "itemsSold" to soldMaps(items),
            "totalCosts" to 0.0, "personalWithdrawals" to 0.0, "profit" to total,
            "expenses" to emptyList<Any>(),
            "businessId" to biz.id, "businessName" to biz.name,
            "entryType" to "CashFlow",
            "createdAt" to FieldValue.serverTimestamp(),
        ))
        // Lines for the same item are summed into one increment. For example, quantities 2 and 3
        // become −5.
        val deltas = mutableMapOf<String, Double>()
        for (it in items) addDelta(deltas, inv, it.itemId, -it.qty)
        applyDeltas(batch, uid, deltas)
        // A failed commit throws and writes neither the entry nor any stock change.
        batch.commit().await()
        return ref.id
    }

    // ---------- stock deltas (entry edit/delete must not double/under-apply restocks) ----------
    private fun addDelta(map: MutableMap<String, Double>, inv: List<InventoryItem>, itemId: String?, delta: Double) {
        // Custom lines, debt payments and lines without an id never affect stock.
        if (itemId == null || itemId == "custom" || itemId == "debt_payment") return
        // Untracked means absent from the passed inventory or having a null stock, as services do.
        if (inv.find { it.id == itemId }?.stock == null) return
        map[itemId] = (map[itemId] ?: 0.0) + delta
    }

    private fun applyDeltas(b: WriteBatch, uid: String, deltas: Map<String, Double>) {
        for ((id, amt) in deltas) {
            // A net zero is not written. Editing an entry without changing a quantity gives +2 − 2
            // = 0.
            if (amt == 0.0) continue
            // Increments are relative, so concurrent changes combine. An update to an inventory
            // document that no longer exists fails the whole batch.
            b.update(col(uid, "inventory").document(id), mapOf(
                "stock" to FieldValue.increment(amt),
                "lastEditedAt" to FieldValue.serverTimestamp(),
            ))
        }
    }

    /** sign = +1 → an entry's stock effect (sales out, restocks in); -1 → its reverse. */
    private fun entryDeltas(map: MutableMap<String, Double>, inv: List<InventoryItem>,
                            items: List<SoldItem>, exps: List<ExpenseLine>, sign: Double) {
        // With sign +1, a sale of 3 gives −3; with sign −1 it gives +3.
        for (it in items) addDelta(map, inv, it.itemId, -it.qty * sign)
        for (e in exps) {
            // Expense lines without restockQty are plain costs and skip stock.
            val r = e.restockQty ?: continue
            addDelta(map, inv, e.restockItemId, r * sign)
        }
    }

    /**
     * Null restock fields are left out rather than stored, and the decoder reads their absence as
     * null.
     */
    private fun expMaps(x: List<ExpenseLine>) = x.map {
        val m = hashMapOf<String, Any>("category" to it.category, "amount" to it.amount)
        it.restockItemId?.let { id -> m["restockItemId"] = id }
        it.restockQty?.let { q -> m["restockQty"] = q }
        it.restockItemName?.let { nm -> m["restockItemName"] = nm }
        m
    }

    // ---------- cash-flow entry (create/edit) ----------
    /** `editing` null = create. When editing, the old entry's stock effect is reversed,
     * then the new form's effect is applied. */
    suspend fun saveEntry(
        uid: String, biz: Business, f: EntryForm, editing: Entry?,
        inventory: List<InventoryItem>,
    ) {
        // Example: sales 100, expenses 30 and 20, withdrawals 10 give costs 50 and profit 40.
        val costs = f.expenses.sumOf { it.amount }
        val profit = f.sales - costs - f.withdrawals

        // Reversal and application share one map. Old sale of 2 plus new sale of 5 gives +2 − 5 =
        // −3 net.
        val deltas = mutableMapOf<String, Double>()
        editing?.let { entryDeltas(deltas, inventory, it.itemsSold, it.expenses, -1.0) }
        entryDeltas(deltas, inventory, f.items, f.expenses, 1.0)

        val batch = db.batch()
        if (editing != null) {
            // An edit keeps the stored businessId, entryType and createdAt, so biz is not used on
            // this path.
            batch.update(col(uid, "entries").document(editing.id), mapOf(
                "date" to Timestamp(f.date), "sales" to f.sales,
                "itemsSold" to soldMaps(f.items), "totalCosts" to costs,
                "personalWithdrawals" to f.withdrawals, "profit" to profit,
                "expenses" to expMaps(f.expenses),
                "lastEditedAt" to FieldValue.serverTimestamp(),
            ))
        } else {
            batch.set(col(uid, "entries").document(), mapOf(
                "date" to Timestamp(f.date), "sales" to f.sales,
                "itemsSold" to soldMaps(f.items), "totalCosts" to costs,
                "personalWithdrawals" to f.withdrawals, "profit" to profit,
                "expenses" to expMaps(f.expenses),
                "businessId" to biz.id, "businessName" to biz.name,
                "entryType" to "CashFlow",
                "createdAt" to FieldValue.serverTimestamp(),
            ))
        }
        // Stock changes ride in the same batch as the entry write, so both land together or
        // neither does.
        applyDeltas(batch, uid, deltas)
        batch.commit().await()
    }

    suspend fun deleteEntry(uid: String, entry: Entry, inventory: List<InventoryItem>) {
        val deltas = mutableMapOf<String, Double>()
        // This reverses any sales and restocks on the entry. A Production entry carries none, so
        // it needs the extra step below.
        entryDeltas(deltas, inventory, entry.itemsSold, entry.expenses, -1.0)
        // Production entries also take back the produced units and return the
        // recipe ingredients they consumed.
        if (entry.entryType == "Production" && entry.producedItemId != null) {
            // Ingredients are returned at q × line.qty using the recipe as it is now. Example: q =
            // 4 and 0.5 flour per unit returns 2 flour. Each change still passes through addDelta,
            // so untracked items are skipped.
            entry.producedQty?.let { q ->
                addDelta(deltas, inventory, entry.producedItemId, -q)
                inventory.find { it.id == entry.producedItemId }?.let { fin ->
                    for (line in fin.recipe) addDelta(deltas, inventory, line.itemId, q * line.qty)
                }
            }
        }
        val batch = db.batch()
        applyDeltas(batch, uid, deltas)
        // Deleting a payment entry deletes its linked receivable outright rather than resetting
        // isPaid.
        if (entry.entryType == "PaymentReceived" && entry.relatedReceivableId != null)
            batch.delete(col(uid, "receivables").document(entry.relatedReceivableId))
        batch.delete(col(uid, "entries").document(entry.id))
        batch.commit().await()
    }

    // ---------- credit sales ----------
    private fun itemsText(items: List<SoldItem>) =
        items.joinToString(", ") { "${trimQty(it.qty)}x ${it.name}" }
    /**
     * Whole quantities print without a decimal: 2.0 becomes "2", while 1.5 stays "1.5".
     */
    private fun trimQty(v: Double) = if (v % 1.0 == 0.0) "${v.toLong()}" else "$v"

    /** Create a receivable (decrementing tracked stock) or update one (returning the old
     * items' stock, then taking the edited items'). A customer is
     * added when a phone is given and no customer has that name yet. */
    suspend fun saveCredit(
        uid: String, biz: Business, f: CreditForm, editing: Receivable?,
        inventory: List<InventoryItem>, customers: List<Customer>,
    ) {
        val batch = db.batch()
        val deltas = mutableMapOf<String, Double>()
        // On edit, the old items' quantities are returned (+qty) before the new items are taken
        // (−qty), all netted in one map.
        editing?.let { for (it in it.itemsSold) addDelta(deltas, inventory, it.itemId, it.qty) }
        for (it in f.items) addDelta(deltas, inventory, it.itemId, -it.qty)
        applyDeltas(batch, uid, deltas)
        if (editing != null) {
            batch.update(col(uid, "receivables").document(editing.id), mapOf(
                "customerName" to f.customerName, "customerPhone" to f.phone,
                "itemDescription" to itemsText(f.items), "amount" to f.amount,
                "itemsSold" to soldMaps(f.items), "lastEditedAt" to FieldValue.serverTimestamp(),
            ))
        } else {
            batch.set(col(uid, "receivables").document(), mapOf(
                "customerName" to f.customerName, "customerPhone" to f.phone,
                "itemDescription" to itemsText(f.items), "amount" to f.amount,
                "itemsSold" to soldMaps(f.items),
                "businessId" to biz.id, "businessName" to biz.name,
                "isPaid" to false, "createdAt" to FieldValue.serverTimestamp(),
                "date" to Timestamp.now(),
            ))
        }
        // The match is case-insensitive and checks only the caller's customer list, which is not
        // read inside the batch.
        if (f.phone.isNotBlank() && customers.none { it.name.equals(f.customerName, true) }) {
            batch.set(col(uid, "customers").document(), mapOf(
                "name" to f.customerName, "phone" to f.phone,
                "createdAt" to FieldValue.serverTimestamp(),
            ))
        }
        batch.commit().await()
    }

    suspend fun markPaid(uid: String, biz: Business, r: Receivable) {
        val batch = db.batch()
        // The "debt_payment" id keeps addDelta from touching stock. Price equals the amount with
        // qty 1, so the line totals the amount.
        val item = SoldItem("debt_payment",
            "Debt Paid: ${r.customerName} (${r.itemDescription.ifBlank { "Goods" }})",
            r.amount, 1.0)
        batch.update(col(uid, "receivables").document(r.id), mapOf(
            "isPaid" to true, "paidAt" to FieldValue.serverTimestamp(),
        ))
        // Records the collected amount as a PaymentReceived entry linked to the receivable.
        batch.set(col(uid, "entries").document(), mapOf(
            "date" to Timestamp.now(), "sales" to r.amount,
            "itemsSold" to soldMaps(listOf(item)),
            "totalCosts" to 0.0, "personalWithdrawals" to 0.0, "profit" to r.amount,
            "expenses" to emptyList<Any>(),
            "businessId" to biz.id, "businessName" to biz.name,
            "entryType" to "PaymentReceived",
            "relatedReceivableId" to r.id,
            "createdAt" to FieldValue.serverTimestamp(),
        ))
        batch.commit().await()
    }

    /**
     * Stock taken by the receivable is not returned, and any PaymentReceived entry linked to it
     * stays.
     */
    suspend fun deleteCredit(uid: String, id: String) {
        col(uid, "receivables").document(id).delete().await()
    }

    // ---------- inventory ----------
    suspend fun saveInventoryItem(uid: String, bizId: String, name: String, price: Double, stock: Double?, itemType: String) {
        // Stock is stored as given, null included. No expense entry or recipe is written.
        col(uid, "inventory").add(mapOf(
            "name" to name, "price" to price, "stock" to stock,
            "itemType" to itemType, "recipe" to emptyList<Any>(),
            "businessId" to bizId, "createdAt" to FieldValue.serverTimestamp(),
        )).await()
    }

    /** Inventory form save: editingId = null creates the item (plus, for purchased raw
     * materials, a CashFlow expense entry recording the purchase as a restock);
     * non-null edits in place without restocking. Raw materials store the cost per
     * unit as price; stock/recipe follow the chosen item type. */
    suspend fun saveItem(
        uid: String, biz: Business, editingId: String?, name: String,
        inputPrice: Double, stockIn: Double?, itemType: String, recipe: List<RecipeLine>,
    ) {
        // Services get null stock and so stay untracked. Other types default to 0.
        val stock = when (itemType) {
            "service" -> null
            else -> stockIn ?: 0.0
        }
        // For raw items the input is the total purchase cost. Example: 500 for 20 units stores a
        // price of 25. Zero stock stores a price of 0.
        val price = when (itemType) {
            "raw" -> if ((stock ?: 0.0) > 0) inputPrice / stock!! else 0.0
            else -> inputPrice
        }
        // Recipe lines are stored without names, so they decode with an empty name.
        val recipeMaps = if (itemType == "finished")
            recipe.map { mapOf("itemId" to it.itemId, "qty" to it.qty) } else emptyList()

        val data = hashMapOf<String, Any?>(
            "name" to name, "price" to price, "stock" to stock,
            "itemType" to itemType, "recipe" to recipeMaps,
        )
        // An edit overwrites stock with the form's value directly instead of incrementing it, and
        // it records no expense.
        if (editingId != null) {
            data["lastEditedAt"] = FieldValue.serverTimestamp()
            col(uid, "inventory").document(editingId).update(data).await()
            return
        }

        data["businessId"] = biz.id
        data["createdAt"] = FieldValue.serverTimestamp()
        // The id is created first so that the restock expense below can reference it.
        val ref = col(uid, "inventory").document()
        val batch = db.batch()
        batch.set(ref, data)
        // The stock is already set in the item data, so this restock entry adds no delta now.
        // Deleting the entry later does reverse it, through entryDeltas, by −stock.
        if (itemType == "raw" && (stock ?: 0.0) > 0) {
            batch.set(col(uid, "entries").document(), mapOf(
                "date" to Timestamp.now(), "sales" to 0.0,
                "itemsSold" to emptyList<Any>(),
                "totalCosts" to inputPrice, "personalWithdrawals" to 0.0,
                "profit" to -inputPrice,
                "expenses" to listOf(mapOf(
                    "category" to "Raw Materials", "amount" to inputPrice,
                    "restockItemId" to ref.id, "restockQty" to stock!!,
                    "restockItemName" to name,
                )),
                "businessId" to biz.id, "businessName" to biz.name,
                "entryType" to "CashFlow",
                "createdAt" to FieldValue.serverTimestamp(),
            ))
        }
        batch.commit().await()
    }

    /**
     * Every recipe line is decremented without the tracked check that addDelta makes. A missing
     * ingredient document fails the whole batch.
     */
    suspend fun produce(uid: String, biz: Business, target: InventoryItem, qty: Int) {
        val batch = db.batch()
        for (r in target.recipe) {
            // Example: 0.5 per unit and qty 4 decrements that ingredient by 2.
            batch.update(col(uid, "inventory").document(r.itemId), mapOf(
                "stock" to FieldValue.increment(-(r.qty * qty)),
                "lastEditedAt" to FieldValue.serverTimestamp(),
            ))
        }
        val ref = col(uid, "inventory").document(target.id)
        batch.update(ref, mapOf(
            "stock" to FieldValue.increment(qty.toDouble()),
            "lastEditedAt" to FieldValue.serverTimestamp(),
        ))
        // The entry has no itemsSold, expenses or profit fields, so they decode as empty lists and
        // zero. deleteEntry undoes it through producedQty and the recipe.
        batch.set(col(uid, "entries").document(), mapOf(
            "businessId" to biz.id, "businessName" to biz.name,
            "entryType" to "Production",
            "date" to Timestamp.now(), "createdAt" to FieldValue.serverTimestamp(),
            "producedItemId" to target.id, "producedItemName" to target.name,
            "producedQty" to qty.toDouble(),
            "sales" to 0.0, "totalCosts" to 0.0, "personalWithdrawals" to 0.0,
        ))
        batch.commit().await()
    }
}
