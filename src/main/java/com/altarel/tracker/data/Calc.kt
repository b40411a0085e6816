/*
 * Computes dashboard, report and advice figures from in-memory lists of Entry cash records,
 * Receivable credit sales and InventoryItem stock passed in by the caller. Filtering helpers pick
 * records by business id and by a month or year window, and kpis, report and portfolio then sum
 * sales, costs and personal withdrawals over those selections. Entries typed "PaymentReceived" or
 * "Production" are left out of sales in the accrual figures, in topSelling and in reports, and
 * credit amounts are added instead. Nothing is kept between calls, and the windows are read from
 * the current clock on every call.
 */
package com.altarel.tracker.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Calc {
    /**
     * Stock at or below this counts as low, so an item holding exactly 5.0 is flagged.
     */
    const val LOW_STOCK = 5.0

    /**
     * MONTH matches the same calendar month and year as now, while YEAR is a rolling window
     * starting exactly one year before now with no upper bound, so future dates also pass.
     */
    private fun inRange(d: Date, mode: RangeMode, now: Date = Date()): Boolean {
        val a = Calendar.getInstance().apply { time = d }
        val b = Calendar.getInstance().apply { time = now }
        return when (mode) {
            RangeMode.MONTH -> a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
                    a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
            RangeMode.YEAR -> {
                val ago = Calendar.getInstance().apply { time = now; add(Calendar.YEAR, -1) }
                !a.before(ago)
            }
        }
    }

    fun entriesIn(all: List<Entry>, biz: String, mode: RangeMode) =
        all.filter { it.businessId == biz && inRange(it.date, mode) }

    fun receivablesIn(all: List<Receivable>, biz: String, mode: RangeMode) =
        all.filter { it.businessId == biz && inRange(it.date ?: Date(), mode) }

    /**
     * salesAccrual drops payment and production entries but adds every credit amount, paid or not,
     * while salesCashFlow sums all entries; a sale of 1000, a payment of 300, costs of 400 and an
     * unpaid credit of 200 give accrual 1200, cash flow 1300, gross profit 800 and receivables
     * 200.
     */
    fun kpis(cash: List<Entry>, credit: List<Receivable>, inv: List<InventoryItem> = emptyList()): Kpis {
        val salesCashFlow = cash.sumOf { it.sales }
        val salesAccrual = cash.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" }.sumOf { it.sales } +
                credit.sumOf { it.amount }
        val costs = cash.sumOf { it.totalCosts }
        val withdrawals = cash.sumOf { it.personalWithdrawals }
        val receivables = credit.filter { !it.isPaid }.sumOf { it.amount }
        val grossProfit = salesAccrual - costs
        // Only expense lines linked to a restock item count as purchases.
        val purchases = cash.sumOf { e -> e.expenses.filter { it.restockItemId != null }.sumOf { it.amount } }
        val sales = cash.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" }
        // Items without a cogs value, and sold ids missing from the inventory, cost 0.0 and add
        // nothing to cogs.
        val unitCost = inv.associate { it.id to (it.cogs ?: 0.0) }
        val cogs = (sales.flatMap { it.itemsSold } + credit.flatMap { it.itemsSold })
            .sumOf { it.qty * (unitCost[it.itemId] ?: 0.0) }
        // The discount is the list value of an entry's sold items minus its recorded sales,
        // floored at zero: items worth 500 sold for 450 give 50, but sold for 500 give 0.
        val discounts = sales.filter { it.itemsSold.isNotEmpty() }
            .sumOf { e -> maxOf(0.0, e.itemsSold.sumOf { it.price * it.qty } - e.sales) }
        return Kpis(salesAccrual, costs, grossProfit, withdrawals, grossProfit - withdrawals,
            receivables, salesCashFlow - costs - withdrawals, purchases, cogs, discounts)
    }

    fun lowStock(items: List<InventoryItem>, biz: String) =
        items.filter { it.businessId == biz && it.stock != null && it.stock <= LOW_STOCK && it.itemType != "service" }

    /**
     * Groups by item name rather than id, so different items sharing a name merge, and ranks by
     * revenue (qty times price) rather than by units.
     */
    fun topSelling(cash: List<Entry>, limit: Int = 5): List<TopItem> {
        val agg = HashMap<String, DoubleArray>() // [units, revenue]
        cash.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" }
            .forEach { e ->
                e.itemsSold.forEach { s ->
                    if (s.name.isBlank() || s.name == "Previous Manual Entry") return@forEach
                    val v = agg.getOrPut(s.name) { doubleArrayOf(0.0, 0.0) }
                    v[0] += s.qty; v[1] += s.qty * s.price
                }
            }
        return agg.map { (n, v) -> TopItem(n, v[0], v[1]) }.sortedByDescending { it.revenue }.take(limit)
    }

    /**
     * Net here subtracts withdrawals as well as costs, unlike the gross profit in kpis.
     */
    private fun net(e: Entry) = e.sales - e.totalCosts - e.personalWithdrawals

    /**
     * MONTH yields seven daily points ending today, labelled by weekday, and YEAR yields twelve
     * monthly points ending this month; only production entries are excluded, so payments received
     * do count toward each bucket's net.
     */
    fun profitTrend(all: List<Entry>, biz: String, mode: RangeMode): Pair<List<String>, List<Double>> {
        val labels = mutableListOf<String>(); val data = mutableListOf<Double>()
        val rows = all.filter { it.businessId == biz && it.entryType != "Production" }
        val wday = SimpleDateFormat("EEE", Locale.ENGLISH)
        val mon = SimpleDateFormat("MMM", Locale.ENGLISH)
        if (mode == RangeMode.MONTH) {
            for (i in 6 downTo 0) {
                val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -i) }
                labels += wday.format(c.time)
                // Days match on year and day of year in the default time zone, ignoring the time
                // of day.
                val inDay = rows.filter { sameDay(it.date, c) }
                data += inDay.sumOf { net(it) }
            }
        } else {
            for (i in 11 downTo 0) {
                val c = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -i) }
                labels += mon.format(c.time)
                val inM = rows.filter {
                    val x = Calendar.getInstance().apply { time = it.date }
                    x.get(Calendar.MONTH) == c.get(Calendar.MONTH) && x.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                }
                data += inM.sumOf { net(it) }
            }
        }
        return labels to data
    }

    private fun sameDay(d: Date, c: Calendar): Boolean {
        val x = Calendar.getInstance().apply { time = d }
        return x.get(Calendar.YEAR) == c.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)
    }

    fun expenseBreakdown(cash: List<Entry>): List<Pair<String, Double>> {
        val map = LinkedHashMap<String, Double>()
        // The LinkedHashMap keeps first-seen category order, which decides the order of equal
        // totals because the descending sort below is stable.
        cash.forEach { e -> e.expenses.forEach { l -> map[l.category] = (map[l.category] ?: 0.0) + l.amount } }
        return map.map { it.key to it.value }.sortedByDescending { it.second }
    }

    /** Calendar range. Returns inclusive [start, end]. */
    fun reportRange(p: ReportPeriod): Pair<Date, Date> {
        val now = Calendar.getInstance()
        val s = Calendar.getInstance(); val e = Calendar.getInstance()
        when (p) {
            ReportPeriod.TODAY -> { s.startOfDay(); e.endOfDay() }
            ReportPeriod.WEEK -> {
                // Mon..Sun of the current week
                val dow = now.get(Calendar.DAY_OF_WEEK) // Sun=1..Sat=7
                // With Monday as 2 the offset is dow minus 2, so Wednesday (4) steps back 2 days
                // and Saturday (7) steps back 5, while Sunday (1) needs the special value 6.
                val daysFromMon = if (dow == Calendar.SUNDAY) 6 else dow - 2
                s.add(Calendar.DAY_OF_YEAR, -daysFromMon); s.startOfDay()
                // The end is copied from the already moved start, so the week ends six days after
                // that Monday.
                e.time = s.time; e.add(Calendar.DAY_OF_YEAR, 6); e.endOfDay()
            }
            ReportPeriod.MONTH -> {
                s.set(Calendar.DAY_OF_MONTH, 1); s.startOfDay()
                // The end still holds the current month here, so the actual maximum gives its real
                // length of 28 to 31 days.
                e.set(Calendar.DAY_OF_MONTH, e.getActualMaximum(Calendar.DAY_OF_MONTH)); e.endOfDay()
            }
            ReportPeriod.YEAR -> {
                s.set(Calendar.MONTH, Calendar.JANUARY); s.set(Calendar.DAY_OF_MONTH, 1); s.startOfDay()
                e.set(Calendar.MONTH, Calendar.DECEMBER); e.set(Calendar.DAY_OF_MONTH, 31); e.endOfDay()
            }
        }
        return s.time to e.time
    }

    private fun Calendar.startOfDay() { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    private fun Calendar.endOfDay() { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999) }

    /** Report data (cash+credit), calendar-period scope. */
    fun report(entries: List<Entry>, recv: List<Receivable>, biz: String, p: ReportPeriod): ReportData {
        val (s, e) = reportRange(p)
        val ce = entries.filter { it.businessId == biz && !it.date.before(s) && !it.date.after(e) }
        val cr = recv.filter { val d = it.date ?: Date(); it.businessId == biz && !d.before(s) && !d.after(e) }
        val sales = ce.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" }.sumOf { it.sales } +
                cr.sumOf { it.amount }
        val costs = ce.sumOf { it.totalCosts }
        val withdrawals = ce.sumOf { it.personalWithdrawals }
        val gross = sales - costs
        val net = gross - withdrawals
        // Margin is net over sales as a percentage, so sales of 1000 with net 150 give 15.0, and
        // zero or negative sales give 0.0.
        val margin = if (sales > 0) (net / sales) * 100 else 0.0
        val tx = ce.size + cr.size
        return ReportData(p, s, e, sales, costs, gross, withdrawals, net, margin, tx,
            expenseBreakdown(ce), topSelling(ce, 10), hasData = tx > 0 || costs > 0 || withdrawals > 0)
    }

    /** Consolidated + per-business ranking (this month). */
    fun portfolio(entries: List<Entry>, recv: List<Receivable>, businesses: List<Business>): Portfolio {
        val ce = entries.filter { inRange(it.date, RangeMode.MONTH) }
        val cr = recv.filter { inRange(it.date ?: Date(), RangeMode.MONTH) }
        val tSales = ce.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" }.sumOf { it.sales } +
                cr.sumOf { it.amount }
        val tCosts = ce.sumOf { it.totalCosts }
        val tWd = ce.sumOf { it.personalWithdrawals }
        val ranks = businesses.map { b ->
            val s = ce.filter { it.entryType != "PaymentReceived" && it.entryType != "Production" && it.businessId == b.id }.sumOf { it.sales } +
                    cr.filter { it.businessId == b.id }.sumOf { it.amount }
            val c = ce.filter { it.businessId == b.id }.sumOf { it.totalCosts }
            val w = ce.filter { it.businessId == b.id }.sumOf { it.personalWithdrawals }
            BizRank(b.id, b.name, s, c, w, s - c - w)
        }.filter { it.sales > 0 || it.costs > 0 || it.withdrawals > 0 }.sortedByDescending { it.net }
        return Portfolio(tSales, tCosts, tWd, tSales - tCosts - tWd, ranks)
    }

    fun advisor(cash: List<Entry>, credit: List<Receivable>, inv: List<InventoryItem>, biz: String): List<String> {
        // Inventory is not passed, so cogs is 0.0 here, and the figures cover whatever records the
        // caller supplies, since only lowStock filters by business.
        val k = kpis(cash, credit)
        val out = mutableListOf<String>()
        val margin = if (k.salesAccrual > 0) (k.grossProfit / k.salesAccrual) * 100 else 0.0
        val costRatio = if (k.salesAccrual > 0) (k.costs / k.salesAccrual) * 100 else 0.0
        // One margin message is chosen: sales of 1000 with costs of 750 give a margin of 25, which
        // selects Margin Check, and the cost ratio of 75 also adds High Expenses.
        if (k.salesAccrual == 0.0) out += "Getting Started: You haven't recorded any sales this month. Try logging a few transactions to see insights."
        else if (margin >= 30) out += "Strong Profitability: Your gross profit margin is excellent at ${"%.1f".format(margin)}%. Focus on maintaining your current pricing and cost structure."
        else if (margin > 0) out += "Margin Check: Your profit margin is ${"%.1f".format(margin)}%. Consider adjusting prices or negotiating better rates with suppliers."
        else out += "Profit Warning: You are operating at a loss. Your expenses exceed your sales. Urgent review of costs is recommended."
        if (costRatio > 50) out += "High Expenses: Expenses consume ${"%.1f".format(costRatio)}% of your revenue."
        // Unpaid credit above a fifth of accrual sales raises the debt alert, so 250 against sales
        // of 1000 triggers it, while 150 gives the milder follow-up message.
        if (k.receivables > k.salesAccrual * 0.2) out += "High Outstanding Debt: ${Money.ksh(k.receivables)} is uncollected. Prioritise sending reminders."
        else if (k.receivables > 0) out += "Credit Management: ${Money.ksh(k.receivables)} in outstanding credit. Follow up soon."
        val low = lowStock(inv, biz).size
        if (low > 0) out += "Inventory Alert: $low items are running low on stock."
        return out
    }
}
