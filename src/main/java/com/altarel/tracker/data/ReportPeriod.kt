/*
 * Four report ranges, each paired with the label shown to the user.
 */
package com.altarel.tracker.data

/** Report period presets. */
enum class ReportPeriod(val label: String) {
    TODAY("Today"), WEEK("This Week"), MONTH("This Month"), YEAR("This Year")
}
