/*
 * Turns a user record into a SubInfo. An ACTIVE status with an expiry date gives premium, or
 * expired once that date passes. Otherwise the join date decides whether the free trial still
 * runs.
 */
package com.altarel.tracker.data

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil

object Subscription {
    const val TRIAL_DAYS = 14
    /**
     * One day in milliseconds, kept as Double so the divisions keep their fractions for ceil.
     */
    private val DAY = TimeUnit.DAYS.toMillis(1).toDouble()
    fun evaluate(u: UserDoc?, now: Date = Date()): SubInfo {
        if (u == null) return SubInfo(SubState.TRIAL, "Checking status...", "TRIAL", true)
        val joined = u.joinedAt ?: now
        val expires = u.subscriptionExpiresAt
        if (u.subscriptionStatus == "ACTIVE" && expires != null) {
            if (now.after(expires)) return SubInfo(SubState.EXPIRED, "Premium Expired. Please renew your plan.", "EXPIRED", false, true)
            // Partial days round up, so 1.2 days left shows as 2.
            val days = ceil((expires.time - now.time) / DAY).toInt()
            // More than 1000 days left is shown as lifetime access
            val msg = if (days > 1000) "Premium Active. (Lifetime Access)" else "Premium Active. Expires in $days days."
            return SubInfo(SubState.PREMIUM, msg, "PREMIUM", true)
        }
        // abs makes a future join date count like a past one, and a missing joinedAt gives 0 days
        // used.
        val used = ceil(abs(now.time - joined.time) / DAY).toInt()
        return if (used <= TRIAL_DAYS) SubInfo(SubState.TRIAL, "Free Trial: ${TRIAL_DAYS - used} days remaining.", "TRIAL", true)
        else SubInfo(SubState.EXPIRED, "Free Trial Expired. Please upgrade to continue.", "EXPIRED", false)
    }
}
