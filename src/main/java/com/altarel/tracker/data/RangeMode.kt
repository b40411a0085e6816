package com.altarel.tracker.data

/** Portfolio range toggle. */
enum class RangeMode { MONTH, YEAR }
