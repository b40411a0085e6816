package com.altarel.tracker.data

/** A business of the user; type is a key of [BusinessTypes.all]. */
data class Business(val id: String, val name: String, val type: String)
