package com.altarel.tracker.ui

// Default item key: no explicit key for any item.
class CreditTabNullKey : Function1<Any?, Any?> {
    /**
     * Null gives every item no explicit key, so positions act as identity.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
