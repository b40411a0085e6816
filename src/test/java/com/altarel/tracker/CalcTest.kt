/*
 * Plain JVM tests of Calc that build Entry, Receivable, InventoryItem and Business lists by hand
 * and compare the results with hand-computed figures. The helpers e and r fill in business "b",
 * today's date and the CashFlow type unless a test overrides them. Every date is derived from the
 * current clock through Calendar, so month, week and year boundaries move with the day the tests
 * run.
 */
package com.altarel.tracker

import com.altarel.tracker.data.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class CalcTest {
    /**
     * A date n units of the given Calendar field before now, for example ago(MONTH, 11).
     */
    private fun ago(field: Int, n: Int) = Calendar.getInstance().apply { add(field, -n) }.time
    /**
     * Arguments map onto Entry's constructor in order: id "e", business, date, type, the three
     * amounts (sales, costs, wd), sold items, expense lines.
     */
    private fun e(sales: Double, costs: Double = 0.0, wd: Double = 0.0, type: String = "CashFlow", biz: String = "b",
                  date: Date = Date(), items: List<SoldItem> = emptyList(), exps: List<ExpenseLine> = emptyList()) =
        Entry("e", biz, date, type, sales, costs, wd, items, exps)
    /**
     * Builds a receivable for customer "Ann" that is unpaid by default; a null date is allowed.
     */
    private fun r(amount: Double, paid: Boolean = false, biz: String = "b", date: Date? = Date(), items: List<SoldItem> = emptyList()) =
        Receivable("r", biz, "Ann", "", "", amount, paid, date, items)

    /**
     * The Production entry with zero sales adds nothing to any total. The 15.0 figure is the
     * single restock line (id "raw", 3 units); the Rent line is an ordinary cost.
     */
    @Test fun kpisSplitAccrualFromCashAndPriceCogsPurchasesDiscounts() {
        val cash = listOf(
            // items worth 100 sold for 90: discount 10; one restock line is a purchase
            e(90.0, 20.0, 10.0, items = listOf(SoldItem("fin", "Bread", 50.0, 2.0)),
                exps = listOf(ExpenseLine("Raw Materials", 15.0, "raw", 3.0), ExpenseLine("Rent", 5.0))),
            // sold above item prices: no negative discount; custom items carry no cogs
            e(70.0, items = listOf(SoldItem("custom", "Tea", 30.0, 2.0))),
            e(40.0, type = "PaymentReceived", items = listOf(SoldItem("debt_payment", "Debt Paid", 40.0, 1.0))),
            e(0.0, type = "Production"),
        )
        // Both receivables count toward accrual sales whether or not they are paid; their Bread
        // and Flour lines add 12 and 2*4 to cogs.
        val credit = listOf(r(30.0, paid = true, items = listOf(SoldItem("fin", "Bread", 30.0, 1.0))),
            r(60.0, items = listOf(SoldItem("raw", "Flour", 30.0, 2.0))))
        // Only the cogs field is used for pricing here: each sold item's id is looked up against
        // these ids, so "custom" and "debt_payment" match nothing.
        val inv = listOf(InventoryItem("raw", "b", "Flour", 4.0, 9.0, "raw", cogs = 4.0),
            InventoryItem("fin", "b", "Bread", 50.0, 9.0, "finished", cogs = 12.0))
        // accrual 90+70+30+60; cash-flow 200-20-10; cogs 2*12 + 12 + 2*4
        assertEquals(Kpis(250.0, 20.0, 230.0, 10.0, 220.0, 60.0, 170.0, 15.0, 44.0, 10.0), Calc.kpis(cash, credit, inv))
    }

    @Test fun rangesAreCalendarMonthAndRollingYear() {
        // The first day of the previous month always falls outside the calendar-month range but
        // inside the rolling year.
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }.time
        val all = listOf(e(1.0), e(2.0, date = lastMonth), e(4.0, date = ago(Calendar.MONTH, 11)),
            e(8.0, date = ago(Calendar.MONTH, 13)), e(16.0, biz = "other"))
        // MONTH keeps only business "b" in the current month: 1. The 16 belongs to "other".
        assertEquals(1.0, Calc.entriesIn(all, "b", RangeMode.MONTH).sumOf { it.sales }, 0.0)
        // YEAR gives 1+2+4 = 7; the entry 13 months back falls outside.
        assertEquals(7.0, Calc.entriesIn(all, "b", RangeMode.YEAR).sumOf { it.sales }, 0.0)
        // an undated receivable counts as today
        val recv = listOf(r(1.0, date = null), r(2.0, date = lastMonth), r(4.0, biz = "other"))
        // Only the null-dated 1 is kept: the 2 is last month and the 4 belongs to another
        // business.
        assertEquals(1.0, Calc.receivablesIn(recv, "b", RangeMode.MONTH).sumOf { it.amount }, 0.0)
    }

    @Test fun reportRangesAndReportFigures() {
        val cal = { d: Date -> Calendar.getInstance().apply { time = d } }
        // The week runs Monday to Sunday.
        val (ws, we) = Calc.reportRange(ReportPeriod.WEEK)
        assertEquals(Calendar.MONDAY, cal(ws).get(Calendar.DAY_OF_WEEK))
        assertEquals(Calendar.SUNDAY, cal(we).get(Calendar.DAY_OF_WEEK))
        val hms = { c: Calendar -> listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { c.get(it) } }
        // Ranges start at 00:00:00.000 and end at 23:59:59.999.
        assertEquals(listOf(0, 0, 0, 0, 23, 59, 59, 999), hms(cal(ws)) + hms(cal(we)))
        // Six full days plus 23:59:59.999 divides down to 6 under integer division.
        assertEquals(6L, (we.time - ws.time) / 86_400_000L)
        val now = Date()
        assert(!now.before(ws) && !now.after(we))
        val (ms, me) = Calc.reportRange(ReportPeriod.MONTH)
        assertEquals(1, cal(ms).get(Calendar.DAY_OF_MONTH))
        // The month range ends on the current month's actual last day, so 28 to 31 days are all
        // covered.
        assertEquals(cal(now).getActualMaximum(Calendar.DAY_OF_MONTH), cal(me).get(Calendar.DAY_OF_MONTH))
        val (ys, ye) = Calc.reportRange(ReportPeriod.YEAR)
        // Calendar months are zero-based: 0 is January and 11 is December.
        assertEquals(listOf(0, 1, 11, 31), listOf(cal(ys).get(Calendar.MONTH), cal(ys).get(Calendar.DAY_OF_MONTH),
            cal(ye).get(Calendar.MONTH), cal(ye).get(Calendar.DAY_OF_MONTH)))

        // For TODAY only the first two entries count. One 999 is dated yesterday and the other
        // belongs to business "other".
        val entries = listOf(e(800.0, 600.0, 200.0), e(50.0, type = "PaymentReceived"),
            e(999.0, date = ago(Calendar.DAY_OF_YEAR, 1)), e(999.0, biz = "other"))
        // Sales 800 + 200 = 1000 (the 50 payment is not a sale), gross 1000 - 600 = 400, net 400 -
        // 200 = 200, margin 200/1000 = 20. saleCount counts today's two entries plus one
        // receivable.
        val d = Calc.report(entries, listOf(r(200.0), r(999.0, date = ago(Calendar.DAY_OF_YEAR, 1))), "b", ReportPeriod.TODAY)
        assertEquals(listOf(1000.0, 600.0, 400.0, 200.0, 20.0), listOf(d.sales, d.costs, d.gross, d.net, d.margin))
        assertEquals(3, d.saleCount)
        // Zero sales gives a margin of 0 rather than a division by zero, yet drawings alone still
        // count as data.
        val drawingsOnly = Calc.report(listOf(e(0.0, 0.0, 50.0)), emptyList(), "b", ReportPeriod.TODAY)
        assertEquals(0.0, drawingsOnly.margin, 0.0)
        assert(drawingsOnly.hasData)
        // A business with no records reports hasData false.
        assert(!Calc.report(entries, emptyList(), "none", ReportPeriod.TODAY).hasData)
    }

    @Test fun portfolioTotalsEveryEntryButRanksListedActiveBusinessesByNet() {
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }.time
        // Last month's 500 and B's 25 payment stay out. X is counted in the totals but is not a
        // listed business.
        val entries = listOf(e(100.0, 80.0, biz = "A"), e(300.0, 50.0, biz = "B"), e(25.0, biz = "B", type = "PaymentReceived"),
            e(40.0, biz = "X"), e(500.0, biz = "A", date = lastMonth))
        val p = Calc.portfolio(entries, listOf(r(10.0, biz = "A")),
            listOf(Business("A", "Shop", "general"), Business("B", "Farm", "general"), Business("C", "Idle", "general")))
        // Sales 100 + 300 + 40 + 10 = 450, costs 80 + 50 = 130, net 320.
        assertEquals(listOf(450.0, 130.0, 320.0), listOf(p.sales, p.costs, p.net))
        // B nets 300 - 50 = 250 and ranks above A at 110 - 80 = 30, where A's 110 includes its
        // receivable. C has no activity and X is unlisted, so neither is ranked.
        assertEquals(listOf(BizRank("B", "Farm", 300.0, 50.0, 0.0, 250.0), BizRank("A", "Shop", 110.0, 80.0, 0.0, 30.0)), p.ranking)
    }

    @Test fun advisorBranches() {
        // Keeps only each message's headline, the text before the first colon.
        fun heads(cash: List<Entry>, credit: List<Receivable> = emptyList(), inv: List<InventoryItem> = emptyList()) =
            Calc.advisor(cash, credit, inv, "b").map { it.substringBefore(":") }
        // No entries at all yields just the getting-started advice.
        assertEquals(listOf("Getting Started"), heads(emptyList()))
        assertEquals(listOf("Strong Profitability", "High Expenses"), heads(listOf(e(1000.0, 700.0)))) // margin exactly 30
        // debt exactly 20% of accrual sales is not yet high
        assertEquals(listOf("Strong Profitability", "Credit Management"), heads(listOf(e(1000.0, 500.0)), listOf(r(250.0))))
        // Five items spread over two businesses, with a service item and a null fourth-place value
        // among them; the alert reports just 1.
        val low = listOf(InventoryItem("1", "b", "Salt", 1.0, 5.0, "retail"), InventoryItem("2", "b", "Oil", 1.0, 6.0, "retail"),
            InventoryItem("3", "b", "Cut", 1.0, 0.0, "service"), InventoryItem("4", "x", "Soap", 1.0, 0.0, "retail"),
            InventoryItem("5", "b", "Tea", 1.0, null, "retail"))
        // The uncollected amount in the message is the unpaid 500 only; the paid 90 is left out.
        val out = Calc.advisor(listOf(e(1000.0, 1200.0)), listOf(r(500.0), r(90.0, paid = true)), low, "b")
        assertEquals(listOf("Margin Check", "High Expenses", "High Outstanding Debt", "Inventory Alert"), out.map { it.substringBefore(":") })
        assert(out[2].contains("Ksh 500 is uncollected") && out[3].contains(" 1 items")) { out }
        // Costs of 150% of sales move the first headline from Margin Check to Profit Warning.
        assertEquals(listOf("Profit Warning", "High Expenses"), heads(listOf(e(100.0, 150.0))))
    }

    @Test fun topSellingRanksByRevenueAndSkipsPlaceholdersAndPayments() {
        val cash = listOf(
            e(0.0, items = listOf(SoldItem("a", "Soda", 10.0, 10.0), SoldItem("b", "Cake", 100.0, 2.0),
                SoldItem("c", "Gum", 5.0, 1.0), SoldItem("x", "Previous Manual Entry", 1000.0, 1.0), SoldItem("y", "", 900.0, 1.0))),
            e(0.0, items = listOf(SoldItem("a", "Soda", 10.0, 5.0))),
            e(0.0, type = "PaymentReceived", items = listOf(SoldItem("debt_payment", "Debt Paid: Ann", 5000.0, 1.0))))
        // Revenue is price times quantity: Cake 100*2 = 200, Soda 10*10 + 10*5 = 150 across two
        // entries. Gum falls below the limit of 2. The placeholder and blank names and the debt
        // payment line are skipped despite their larger totals.
        assertEquals(listOf(TopItem("Cake", 2.0, 200.0), TopItem("Soda", 15.0, 150.0)), Calc.topSelling(cash, 2))
    }

    @Test fun profitTrendIsCashNetPerDayEndingTodayAndPerMonth() {
        // The first day of the month n months back.
        val month = { n: Int -> Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -n) }.time }
        val all = listOf(e(100.0, 30.0, 20.0), e(40.0, type = "PaymentReceived"), e(500.0, type = "Production"),
            e(900.0, biz = "other"), e(7.0, date = ago(Calendar.DAY_OF_YEAR, 1)), e(3.0, date = month(11)), e(1000.0, date = month(12)))
        // MONTH gives seven daily bars that end today, labelled with English weekday
        // abbreviations.
        val (days, dNet) = Calc.profitTrend(all, "b", RangeMode.MONTH)
        assertEquals(7, days.size)
        assertEquals(SimpleDateFormat("EEE", Locale.ENGLISH).format(Date()), days.last())
        // Today's net is 100 + 40 - 30 - 20 = 90. The payment counts as cash in, while the
        // Production entry and the other business are excluded. Yesterday's net is 7.
        assertEquals(listOf(7.0, 90.0), dNet.takeLast(2))
        // YEAR gives twelve monthly bars that end with the current month.
        val (months, mNet) = Calc.profitTrend(all, "b", RangeMode.YEAR)
        assertEquals(SimpleDateFormat("MMM", Locale.ENGLISH).format(Date()), months.last())
        assertEquals(12, mNet.size)
        // The first bar is the month 11 back, holding 3; the bars sum to 90 + 7 + 3 = 100.
        assertEquals(3.0, mNet.first(), 0.0)
        assertEquals(100.0, mNet.sum(), 0.0) // the entry 12 months back is in no bar
    }
}
