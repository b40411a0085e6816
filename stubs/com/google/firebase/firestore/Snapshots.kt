// In-memory stand-in for Cloud Firestore's snapshots, used because the real SDK isn't available
// here. A snapshot holds a read-only copy of the data as it was when taken. Numbers come back as
// Long or Double, dates as com.google.firebase.Timestamp. Typed getters return null when the field
// is missing or of another type (the real SDK throws on a wrong type).
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    internal fun contains(field: String): Boolean = data?.containsKey(field) == true
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as? String
    fun getBoolean(field: String): Boolean? = get(field) as? Boolean
    fun getDouble(field: String): Double? = (get(field) as? Number)?.toDouble()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
