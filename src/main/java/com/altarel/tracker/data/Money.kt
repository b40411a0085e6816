package com.altarel.tracker.data

import java.text.NumberFormat
import java.util.Locale

/** Shilling amounts as shown in the app: no decimals, US grouping. */
object Money {
    fun plain(v: Double): String =
        NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 0 }.format(v)

    fun ksh(v: Double): String = "Ksh " + plain(v)
}
