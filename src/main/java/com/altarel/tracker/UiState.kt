/*
 * Holds one immutable snapshot of screen state: sign-in, user, subscription, businesses, entries,
 * stock, receivables and customers, plus the range, undo, message and busy flags. Because every
 * field is a val, updates produce copies.
 */
package com.altarel.tracker

import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Customer
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.RangeMode
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.SubInfo
import com.altarel.tracker.data.Subscription
import com.altarel.tracker.data.UserDoc

data class UiState(
    val authChecked: Boolean = false,
    val uid: String? = null,
    val user: UserDoc? = null,
    val sub: SubInfo = Subscription.evaluate(null),
    val businesses: List<Business> = emptyList(),
    val activeBizId: String? = null,
    val entries: List<Entry> = emptyList(),
    val inventory: List<InventoryItem> = emptyList(),
    val receivables: List<Receivable> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val range: RangeMode = RangeMode.MONTH,
    val undoEntryId: String? = null,
    val message: String? = null,
    val busy: Boolean = false
) {
    /**
     * Recomputed on each read. If activeBizId is null or matches no business, this falls back to
     * the first business, so it is null only when businesses is empty.
     */
    val activeBiz: Business?
        get() = businesses.firstOrNull { it.id == activeBizId } ?: businesses.firstOrNull()
}
