package com.altarel.tracker.ui

import com.altarel.tracker.data.Entry

/**
 * Sealed, so a when covering Header and Item is exhaustive.
 */
sealed class Row2 {
    data class Header(val title: String) : Row2()
    data class Item(val e: Entry) : Row2()
}
