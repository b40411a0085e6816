/*
 * Holds the signed-in user's app state and turns UI actions into repository writes. An auth-state
 * listener drives everything: on sign-in it records the uid and starts one coroutine per
 * repository stream, each folding its values into the shared state flow; on sign-out it cancels
 * them and resets the state. Commands read the current state for uid, active business, inventory
 * and customers, run the write in the view-model scope, and report the outcome through the message
 * field. Quick sales also open a timed undo window tracked by a separate job.
 */
package com.altarel.tracker

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altarel.tracker.data.CreditForm
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.EntryForm
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.Plan
import com.altarel.tracker.data.RangeMode
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.RecipeLine
import com.altarel.tracker.data.Repo
import com.altarel.tracker.data.SoldItem
import com.altarel.tracker.data.Subscription
import com.altarel.tracker.ui.ExportCsv
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The app's brain. Owns all Firestore listeners (5 collection streams + 1 doc stream),
 * exposes a single immutable [UiState] to Compose, and exposes commands the UI calls.
 */
class AppViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val repo = Repo()

    /**
     * Every change goes through copy on the current value, so fields set by one stream or command
     * survive updates from the others.
     */
    private val _s = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _s

    /**
     * Clears undoEntryId when the undo window ends; it is cancelled before a newer sale starts its
     * own timer, so an older timer cannot clear the newer sale's id.
     */
    private var undoJob: Job? = null
    /**
     * Every stream coroutine started by startData, kept so stopData can cancel them together when
     * the user changes or signs out.
     */
    private val dataJobs = mutableListOf<Job>()

    /**
     * Kept as a field so onCleared removes the same listener instance that init registered.
     */
    private val authListener: FirebaseAuth.AuthStateListener

    init {
        authListener = FirebaseAuth.AuthStateListener { a ->
            val u = a.currentUser
            // Replacing the whole state drops the previous user's data; only authChecked is set,
            // so the UI can tell the check has finished.
            if (u == null) {
                stopData(); _s.value = UiState(authChecked = true)
            } else {
                // Other fields are kept here; startData then restarts the streams for this uid.
                _s.value = _s.value.copy(authChecked = true, uid = u.uid)
                startData(u.uid, u.email.orEmpty())
            }
        }
        auth.addAuthStateListener(authListener)
    }

    // The auth instance outlives this view model, so its listener goes when the model is cleared.
    override fun onCleared() { auth.removeAuthStateListener(authListener) }

    /**
     * Clearing after cancelling leaves the list empty, so a later call does nothing.
     */
    private fun stopData() { dataJobs.forEach { it.cancel() }; dataJobs.clear() }

    private fun startData(uid: String, email: String) {
        // Cancelling first means a repeated callback for the same user does not leave duplicate
        // listeners writing into state.
        stopData()
        // ensure user doc
        dataJobs += viewModelScope.launch { runCatching { repo.ensureUserDoc(uid, email, "") } }
        // user doc stream (subscription state), evaluated locally
        collectInto(repo.userDoc(uid)) { s, doc ->
            val info = Subscription.evaluate(doc)
            // This launch is not added to dataJobs, so stopData does not cancel it, and
            // runCatching discards any failure.
            if (info.needsHeal) viewModelScope.launch { runCatching { repo.healExpired(uid) } } // silent
            s.copy(user = doc, sub = info)
        }
        // businesses
        collectInto(repo.businesses(uid)) { s, b ->
            val active = s.activeBizId ?: b.firstOrNull()?.id  // AUTO-SELECT first biz if none
            // An existing selection is kept as it is; with no selection and businesses [A, B] this
            // picks A, and with an empty list it stays null.
            s.copy(businesses = b, activeBizId = active)
        }
        // entries / inventory / receivables / customers
        collectInto(repo.entries(uid)) { s, v -> s.copy(entries = v) }
        collectInto(repo.inventory(uid)) { s, v -> s.copy(inventory = v) }
        collectInto(repo.receivables(uid)) { s, v -> s.copy(receivables = v) }
        collectInto(repo.customers(uid)) { s, v -> s.copy(customers = v) }
    }

    /**
     * Each emission is merged into the state as it stands at that moment. After an error the catch
     * shows a message and the stream ends, so that field stops updating until startData runs
     * again.
     */
    private fun <T> collectInto(flow: Flow<T>, transform: (UiState, T) -> UiState) {
        dataJobs += viewModelScope.launch {
            flow.catch { e -> toast("Connection issue: ${e.message}") }
                .collect { v -> _s.value = transform(_s.value, v) }
        }
    }

    // ---------- Auth ----------
    fun signIn(email: String, password: String) = authCall { auth.signInWithEmailAndPassword(email.trim(), password).await() }
    /**
     * Email and name are trimmed but the password is passed unchanged; the non-null assertion on
     * user throws inside authCall and ends up in the toast.
     */
    fun signUp(name: String, email: String, password: String) = authCall {
        val u = auth.createUserWithEmailAndPassword(email.trim(), password).await()
        repo.ensureUserDoc(u.user!!.uid, email.trim(), name.trim())
    }
    fun resetPassword(email: String) = authCall { auth.sendPasswordResetEmail(email.trim()).await(); toast("Password reset email sent.") }
    fun signOut() { auth.signOut() }

    /**
     * busy is reset after both success and a caught Exception, since the reset follows the
     * try/catch.
     */
    private fun authCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            _s.value = _s.value.copy(busy = true)
            try { block() } catch (e: Exception) { toast(e.message ?: "Something went wrong") }
            _s.value = _s.value.copy(busy = false)
        }
    }

    // ---------- UI state ----------
    fun selectBusiness(id: String) { _s.value = _s.value.copy(activeBizId = id) }
    fun setRange(r: RangeMode) { _s.value = _s.value.copy(range = r) }
    /**
     * Passing null clears the current message.
     */
    fun toast(m: String?) { _s.value = _s.value.copy(message = m) }

    /** Writes [csv] to the cache dir as [fileName] and opens the share sheet. */
    fun shareCsv(ctx: Context, title: String, csv: String, fileName: String) {
        // writeText replaces any existing cache file with the same name.
        val file = File(ctx.cacheDir, fileName).apply { writeText(csv) }
        ExportCsv.shareCsv(ctx, file, title)
    }

    // ---------- Payment ----------
    fun paymentSuccess(plan: Plan, ref: String) {
        run("Payment successful! Premium active.") {
            val s = _s.value
            // An active subscription is extended from its current expiry
            val existingExpiresAt = if (s.user?.subscriptionStatus == "ACTIVE") s.user.subscriptionExpiresAt else null
            // uid!! throws when no user is signed in; run catches it and shows its message, or
            // "Failed" if it has none.
            repo.activateSubscription(s.uid!!, plan, ref, existingExpiresAt)
        }
    }

    // ---------- Catalog ----------
    fun saveItem(editingId: String?, name: String, price: Double, stock: Double?, type: String, recipe: List<RecipeLine>) {
        run(if (editingId == null) "Item added to catalog" else "Item updated") {
            // error throws an IllegalStateException whose message run shows as the toast.
            val biz = _s.value.activeBiz ?: error("Select a business first")
            repo.saveItem(_s.value.uid!!, biz, editingId, name, price, stock, type, recipe)
        }
    }

    fun produce(target: InventoryItem, qty: Int) {
        run("Produced ${qty}x ${target.name}") {
            val biz = _s.value.activeBiz ?: error("Select a business first")
            repo.produce(_s.value.uid!!, biz, target, qty)
        }
    }

    // ---------- Businesses ----------
    fun addBusiness(name: String, type: String) {
        // The name is trimmed, but the type is stored unchanged.
        run("Business added") { repo.addBusiness(_s.value.uid!!, name.trim(), type) }
    }

    fun renameBusiness(id: String, name: String, type: String) {
        run("Business updated") { repo.renameBusiness(_s.value.uid!!, id, name.trim(), type) }
    }

    fun deleteBusiness(id: String) {
        run("Business deleted") { repo.deleteBusiness(_s.value.uid!!, id) }
    }

    fun addItem(name: String, price: Double, stock: Double?, itemType: String) {
        run("Item added to catalog") {
            val biz = _s.value.activeBiz ?: error("Select a business first")
            repo.saveInventoryItem(_s.value.uid!!, biz.id, name.trim(), price, stock, itemType)
        }
    }

    // ---------- Quick Sale ----------
    fun completeQuickSale(items: List<SoldItem>) {
        // The snapshot is taken before launching, so the sale uses the inventory as it was when
        // the user confirmed.
        val s = _s.value
        val biz = s.activeBiz ?: return toast("Select a business first")
        // An empty cart returns without any message.
        if (items.isEmpty()) return
        viewModelScope.launch {
            try {
                val eid = repo.quickSale(s.uid!!, biz, items, s.inventory)
                // For example, an item at 50 with qty 2 plus one at 20 with qty 1 gives 120.
                val total = items.sumOf { it.price * it.qty }
                _s.value = _s.value.copy(message = "Sale logged: ${Money.ksh(total)}", undoEntryId = eid)
                undoJob?.cancel()
                // The timer is a child of the sale coroutine; after 8 seconds it clears
                // undoEntryId unless it was cancelled first.
                undoJob = launch { delay(8_000); _s.value = _s.value.copy(undoEntryId = null) }
            } catch (e: Exception) { toast("Could not save sale. Check your connection and try again.") }
        }
    }

    fun undoLastSale() {
        val s = _s.value
        val eid = s.undoEntryId ?: return
        // The sale entry must already have arrived through the entries stream; if it has not, undo
        // falls back to the History message.
        val entry = s.entries.find { it.id == eid }
        // The undo id is cleared before the delete starts, so a second tap returns early at the
        // undoEntryId check.
        undoJob?.cancel(); _s.value = s.copy(undoEntryId = null)
        if (entry == null) return toast("Remove it from History instead.")
        // The inventory snapshot is passed so the repository can restore stock for the removed
        // sale.
        run("Sale undone, stock restored.") { repo.deleteEntry(s.uid!!, entry, s.inventory) }
    }

    // ---------- Entries ----------
    fun saveEntry(form: EntryForm, editing: Entry?) {
        run(if (editing != null) "Entry updated" else "Entry saved") {
            val s = _s.value
            val uid = s.uid!!
            val biz = s.activeBiz ?: error("Select a business first")
            repo.saveEntry(uid, biz, form, editing, s.inventory)
        }
    }

    fun deleteEntry(e: Entry) {
        run("Entry deleted, stock restored") {
            val s = _s.value
            repo.deleteEntry(s.uid!!, e, s.inventory)
        }
    }

    // ---------- Credit ----------
    fun saveCredit(form: CreditForm, editing: Receivable?) {
        run(if (editing != null) "Credit sale updated" else "Credit sale recorded") {
            val s = _s.value
            val uid = s.uid!!
            val biz = s.activeBiz ?: error("Select a business first")
            // Customers are passed along with inventory so the repository can use the current
            // customer list when recording the credit sale.
            repo.saveCredit(uid, biz, form, editing, s.inventory, s.customers)
        }
    }

    fun markPaid(r: Receivable) {
        run("Payment recorded") {
            val s = _s.value
            val uid = s.uid!!
            val biz = s.activeBiz ?: error("Select a business first")
            repo.markPaid(uid, biz, r)
        }
    }

    fun deleteCredit(r: Receivable) {
        run("Credit record deleted") { repo.deleteCredit(_s.value.uid!!, r.id) }
    }

    /**
     * The success message is shown only when block returns normally; any Exception becomes its own
     * message or "Failed".
     */
    private fun run(okMsg: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try { block(); toast(okMsg) } catch (e: Exception) { toast(e.message ?: "Failed") }
        }
    }
}
