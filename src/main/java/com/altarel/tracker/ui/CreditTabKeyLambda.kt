package com.altarel.tracker.ui

// Maps a list index to the key of the item at that position.
class CreditTabKeyLambda(val key: (Any) -> Any, val items: List<Any>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any {
        // The index must lie within items; get throws otherwise.
        return key(items[index])
    }
}
