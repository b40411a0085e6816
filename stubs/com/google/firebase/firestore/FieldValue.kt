// In-memory stand-in for Cloud Firestore's FieldValue, used because the real SDK isn't available
// here. Only the two sentinels the app writes: serverTimestamp() becomes Timestamp.now() when the
// write is applied; increment(n) adds n to the stored number (a missing field becomes n).
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Number) : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun increment(d: Double): FieldValue = Increment(d)
    }
}
