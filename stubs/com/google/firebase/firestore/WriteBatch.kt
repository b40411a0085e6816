// In-memory stand-in for Cloud Firestore's WriteBatch, used because the real SDK isn't available
// here. Writes are collected (data copied at call time) and applied all-or-nothing by commit():
// if any update targets a missing document, nothing is written and the Task fails.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore.Kind
import com.google.firebase.firestore.FirebaseFirestore.Write

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()
    private var committed = false

    fun set(ref: DocumentReference, data: Map<String, Any?>) = add(Write(ref.path, Kind.SET, parseData(data)))
    fun update(ref: DocumentReference, data: Map<String, Any?>) = add(Write(ref.path, Kind.UPDATE, parseData(data)))
    fun delete(ref: DocumentReference) = add(Write(ref.path, Kind.DELETE, null))

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can only be committed once." }
        committed = true
        return db.commit(writes.toList())
    }

    private fun add(w: Write): WriteBatch {
        check(!committed) { "A write batch can't be changed after commit()." }
        writes += w
        return this
    }
}
