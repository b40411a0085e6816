/*
 * User record whose defaults let it be built with no arguments, with status starting as FREE.
 */
package com.altarel.tracker.data

import java.util.Date

data class UserDoc(
    val name: String = "", val email: String = "", val joinedAt: Date? = null,
    val subscriptionStatus: String = "FREE", val subscriptionPlan: String? = null,
    val subscriptionExpiresAt: Date? = null
)
