/*
 * Result of Subscription.evaluate: state, display text, badge label and whether access is
 * unlocked.
 */
package com.altarel.tracker.data

data class SubInfo(val state: SubState, val message: String, val badge: String, val unlocked: Boolean, val needsHeal: Boolean = false)
