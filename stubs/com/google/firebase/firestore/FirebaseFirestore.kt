// In-memory stand-in for Cloud Firestore, used because the real SDK isn't available here.
// Documents live in this process only (no persistence, no server, no offline cache, no security
// rules). Writes apply at once and return completed Tasks; snapshot listeners are called
// synchronously on the writing thread. Queries support only orderBy.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    // One reentrant monitor guards the documents and orders writes with their listener calls,
    // so a listener never sees an older state after a newer one and may itself write.
    // Listeners must therefore not block waiting for another thread that writes.
    private val lock = Any()
    private val docs = TreeMap<String, Map<String, Any?>>() // full path -> frozen fields
    private val watches = CopyOnWriteArrayList<Watch>()
    private var lastServerTime = 0L // nanoseconds; keeps server timestamps strictly increasing

    fun collection(path: String) = CollectionReference(this, checkPath(path))

    fun batch() = WriteBatch(this)

    // ---------- internals used by the references, snapshots and batches ----------

    internal enum class Kind { SET, UPDATE, DELETE }
    internal class Write(val path: String, val kind: Kind, val data: Map<String, Any?>?)

    /** Applies all writes or none: an update of a missing document fails the whole commit. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val now = serverTime()
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (w in writes) {
                val old = if (w.path in staged) staged[w.path] else docs[w.path]
                staged[w.path] = when (w.kind) {
                    Kind.SET -> resolve(w.data!!, null, now)
                    Kind.DELETE -> null
                    Kind.UPDATE -> old?.let { Collections.unmodifiableMap(it + resolve(w.data!!, it, now)) }
                        ?: return Tasks.forException(
                            FirebaseFirestoreException("No document to update: ${w.path}"))
                }
            }
            staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
            for (w in watches) if (staged.keys.any(w.matches)) w.fire()
        }
        return Tasks.forResult(null)
    }

    internal fun snapshot(ref: DocumentReference) = synchronized(lock) { DocumentSnapshot(ref.id, docs[ref.path]) }

    /** The documents directly in a collection, ordered by id. */
    internal fun documentsIn(collection: String): List<DocumentSnapshot> = synchronized(lock) {
        docs.subMap("$collection/", "$collection/\uffff").entries
            .filter { it.key.indexOf('/', collection.length + 1) < 0 }
            .map { DocumentSnapshot(it.key.substringAfterLast('/'), it.value) }
    }

    /** Registers a listener, calls it at once, then after every write to a path it matches. */
    internal fun <T> watch(matches: (String) -> Boolean, current: () -> T, listener: EventListener<T>): ListenerRegistration {
        val w = Watch(matches) { listener.onEvent(current(), null) }
        synchronized(lock) { watches += w; w.fire() }
        return w
    }

    private inner class Watch(val matches: (String) -> Boolean, private val call: () -> Unit) : ListenerRegistration {
        @Volatile private var removed = false
        fun fire() { if (!removed) call() }
        override fun remove() { removed = true; watches.remove(this) }
    }

    /** Like the server's clock: now, but always later than any earlier commit (by 1µs at least),
     * so documents written one after another sort in that order by their server timestamps. */
    private fun serverTime(): Timestamp {
        val t = Timestamp.now().let { it.seconds * 1_000_000_000 + it.nanoseconds }
        lastServerTime = maxOf(t, lastServerTime + 1_000)
        return Timestamp(lastServerTime / 1_000_000_000, (lastServerTime % 1_000_000_000).toInt())
    }

    /** Replaces FieldValue sentinels: server timestamps become [now], increments add to [old]. */
    @Suppress("UNCHECKED_CAST")
    private fun resolve(data: Map<String, Any?>, old: Map<String, Any?>?, now: Timestamp): Map<String, Any?> =
        Collections.unmodifiableMap(data.mapValuesTo(LinkedHashMap<String, Any?>()) { (key, v) ->
            when (v) {
                is FieldValue.ServerTimestamp -> now
                is FieldValue.Increment -> increment(old?.get(key), v.by)
                is Map<*, *> -> resolve(v as Map<String, Any?>, old?.get(key) as? Map<String, Any?>, now)
                else -> v
            }
        })

    private fun increment(old: Any?, by: Number): Number = when {
        old is Long && by is Long -> old + by
        old is Number -> old.toDouble() + by.toDouble()
        else -> by // missing or not a number: the field becomes the increment
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}
