/*
 * The three access states that Subscription.evaluate assigns to a user.
 */
package com.altarel.tracker.data

enum class SubState { TRIAL, PREMIUM, EXPIRED }
