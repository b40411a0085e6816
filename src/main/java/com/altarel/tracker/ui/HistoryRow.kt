/*
 * Models history list rows as either a titled header or a single Entry.
 */
package com.altarel.tracker.ui

import com.altarel.tracker.data.Entry

sealed class HistoryRow {
    data class Header(val title: String) : HistoryRow()
    data class Item(val e: Entry) : HistoryRow()
}
