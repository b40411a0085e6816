/*
 * Defines three fixed subscription plans, each with a price and a length in days.
 */
package com.altarel.tracker.data

/** Subscription plans. */
enum class Plan(val id: String, val label: String, val priceKes: Int, val days: Int) {
    MONTHLY("MONTHLY", "Monthly", 100, 30),
    YEARLY("YEARLY", "Yearly", 1000, 365),
    LIFETIME("LIFETIME", "Lifetime", 3000, 36500);
}
