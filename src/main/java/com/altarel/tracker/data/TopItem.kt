/*
 * A name with its quantity and revenue totals, both held as Double.
 */
package com.altarel.tracker.data

data class TopItem(val name: String, val qty: Double, val revenue: Double)
