package com.altarel.tracker.ui

// Maps a list index to the content type of the item at that position.
class CreditTabContentTypeLambda(val contentType: (Any) -> Any, val items: List<Any>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any {
        // Items with equal content types can reuse each other's compositions when scrolled.
        return contentType(items[index])
    }
}
