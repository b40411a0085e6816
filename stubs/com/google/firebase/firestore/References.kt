// In-memory stand-in for Cloud Firestore's references, queries and listener types, used because
// the real SDK isn't available here. Paths are "collection/doc/collection/...". Written data is
// copied (and checked) when the call is made, so later changes to the caller's maps don't leak in.
// Only top-level field names are understood (no dotted field paths).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore.Kind
import com.google.firebase.firestore.FirebaseFirestore.Write
import java.util.Collections
import java.util.Date
import kotlin.random.Random

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

interface ListenerRegistration { fun remove() }

/** Documents of one collection, all of them ordered by id, or by [orderBy] fields
 * (documents lacking an ordered field are left out; ties go by id). */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val orders: List<Pair<String, Direction>> = emptyList(),
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, collectionPath, orders + (field to direction))

    /** Called at once with the current results, then after every write to this collection. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ it.substringBeforeLast('/') == collectionPath }, { QuerySnapshot(run()) }, listener)

    private fun run(): List<DocumentSnapshot> {
        val desc = orders.lastOrNull()?.second == Direction.DESCENDING
        return db.documentsIn(collectionPath)
            .filter { s -> orders.all { s.contains(it.first) } }
            .sortedWith { a, b ->
                for ((field, dir) in orders) {
                    val c = compareFieldValues(a.get(field), b.get(field))
                    if (c != 0) return@sortedWith if (dir == Direction.DESCENDING) -c else c
                }
                if (desc) b.id.compareTo(a.id) else a.id.compareTo(b.id)
            }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with a random 20-character id (nothing is written yet). */
    fun document(): DocumentReference =
        document(String(CharArray(20) { ID_CHARS[Random.nextInt(ID_CHARS.length)] }))

    fun document(path: String) = DocumentReference(db, "$collectionPath/${checkPath(path)}")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(path: String) = CollectionReference(db, "${this.path}/${checkPath(path)}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(this))

    /** Replaces the whole document (creating it if missing). */
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(path, Kind.SET, parseData(data))))

    /** Changes the given fields; fails if the document doesn't exist. */
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(path, Kind.UPDATE, parseData(data))))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = db.commit(listOf(Write(path, Kind.DELETE, null)))

    /** Called at once with the current document, then after every write to it. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ it == path }, { db.snapshot(this) }, listener)
}

// ---------- helpers ----------

/** A relative path must have an odd number of non-empty segments ("coll", "doc/coll/doc"...). */
internal fun checkPath(path: String): String {
    val parts = path.split('/')
    require(parts.size % 2 == 1 && parts.none { it.isEmpty() }) { "Invalid path \"$path\"." }
    return path
}

/** A read-only deep copy in Firestore's own types (Long, Double, Timestamp...); FieldValue
 * sentinels stay for the commit to resolve. Unsupported values are rejected at once. */
internal fun parseData(data: Map<String, Any?>): Map<String, Any?> = parse(data, false).let {
    @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>)
}

private fun parse(v: Any?, inArray: Boolean): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is FieldValue -> { require(!inArray) { "FieldValue sentinels can't be used inside arrays." }; v }
    is Map<*, *> -> Collections.unmodifiableMap(v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) ->
        require(k is String) { "Field names must be strings, got $k." }
        k to parse(x, inArray)
    })
    is List<*> -> Collections.unmodifiableList(v.map { parse(it, true) })
    is Array<*> -> Collections.unmodifiableList(v.map { parse(it, true) })
    else -> throw IllegalArgumentException("Unsupported field value of type ${v.javaClass.name}.")
}

/** Firestore's cross-type order: null < booleans < numbers < timestamps < strings < others. */
private fun compareFieldValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5 }
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when {
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}
