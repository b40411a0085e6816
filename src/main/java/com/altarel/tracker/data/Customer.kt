/*
 * Identifies a customer by id, with a display name and phone.
 */
package com.altarel.tracker.data

data class Customer(val id: String, val name: String, val phone: String)
