/*
 * Renders the home tab: a row of chips for choosing among the businesses in the state, then a cash
 * dashboard for the active business with KPI cards, charts and an advice dialog. Business data
 * arrives only through UiState. Selecting a business, changing the range, adding a business and
 * undoing a sale go back through AppViewModel calls, so the screen shows their effect once a new
 * state arrives. Every figure comes from Calc, which works on the entries, receivables and
 * inventory filtered to the active business. Dialog visibility and the expense toggle are local
 * remembered flags. Kpi and WideKpi are the shared card layouts for a single amount.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Calc
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.RangeMode

/**
 * Compact stacked card with the label above the amount. The caller supplies the modifier, which
 * lets a Row share its width between cards through Modifier.weight.
 */
@Composable
fun Kpi(
    label: String,
    value: Double,
    containerColor: Color,
    fg: Color,
    modifier: Modifier
) {
    // The card's background comes from containerColor, so the tint can follow the sign of the
    // value, as the Net Profit card does with profitBg.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The label is upper-cased at render time, so callers pass it in normal case.
            Text(
                label.uppercase(),
                color = fg,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The amount always uses Gray800; fg tints only the label here, unlike in WideKpi.
            Text(
                Money.ksh(value),
                color = Gray800,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Full-width card with the label and amount on one line. Unlike Kpi, both texts take the fg
 * colour.
 */
@Composable
private fun WideKpi(
    label: String,
    value: Double,
    containerColor: Color,
    fg: Color,
    big: Boolean = false
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Row(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) makes the label take all the width the amount does not need. Together
            // with SpaceBetween, this pins the amount to the right edge and lets a long label wrap
            // instead of pushing the amount off the card.
            Text(
                label.uppercase(),
                color = fg,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Text(
                Money.ksh(value),
                color = fg,
                fontSize = if (big) 22.sp else 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun HomeTab(s: UiState, vm: AppViewModel) {
    // The four flags survive recomposition but live only inside this composable. They are not
    // saved across configuration changes and are not visible to the view model.
    var quickSale by remember { mutableStateOf(false) }
    var addBiz by remember { mutableStateOf(false) }
    var adviceOpen by remember { mutableStateOf(false) }
    var expenseExpanded by remember { mutableStateOf(false) }
    // The business is read once into a local val, so the null checks further down smart-cast it
    // and can use active.id inside lambdas.
    val active = s.activeBiz

    // The Box layers the undo pill over the scrolling column. Because the pill sits outside the
    // column, it stays fixed while the content scrolls.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("MY BUSINESSES", color = Gray500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { addBiz = true }) { Text("+ Add") }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip counts as selected when its id matches the active business. With no
                // active business, no chip is selected. Tapping a chip only asks the view model to
                // select it; the highlight moves when the new state comes back.
                s.businesses.forEach { b ->
                    FilterChip(
                        selected = b.id == active?.id,
                        onClick = { vm.selectBusiness(b.id) },
                        label = { Text(b.name) }
                    )
                }
            }

            // With no active business, only the prompt is shown, and none of the Calc work below
            // runs.
            if (active == null) {
                Text("Add your first business to start tracking.", color = Gray500)
            } else {
                // Quick sale button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFF59E0B), Color(0xFFF97316))))
                        .clickable { quickSale = true }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Bolt, contentDescription = null, tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("Quick Sale", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    }
                }

                // The cash entries for this business and range are recomputed only when the
                // entries list, the business id or the range changes. Otherwise the cached list is
                // reused on every recomposition.
                val mine = remember(s.entries, active.id, s.range) {
                    Calc.entriesIn(s.entries, active.id, s.range)
                }
                val credit = remember(s.receivables, active.id, s.range) {
                    Calc.receivablesIn(s.receivables, active.id, s.range)
                }
                // The KPIs are keyed on the filtered lists rather than on the raw state. A change
                // to another business's entries leaves mine unchanged, so k is not recomputed for
                // it.
                val k = remember(mine, credit, s.inventory) { Calc.kpis(mine, credit, s.inventory) }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Text(
                                "Cash Dashboard",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            // Changing the range goes through the view model. The new s.range then
                            // invalidates the remember keys for mine, credit and the trend.
                            DateRangeBar(s.range) { vm.setRange(it) }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Net Profit picks its background and foreground from its own value
                            // through profitBg and profitFg, while the other two cards use fixed
                            // colours.
                            Kpi("Net Profit", k.profit, profitBg(k.profit), profitFg(k.profit), Modifier.weight(1f))
                            Kpi("Sales", k.salesAccrual, Color(0xFFDBEAFE), Color(0xFF1E40AF), Modifier.weight(1f))
                            Kpi("Expenses", k.costs, Color(0xFFFEE2E2), Red700, Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(Modifier.weight(1f)) {
                                WideKpi("Withdrawn (Personal)", k.withdrawals, Color(0xFFFEF3C7), Color(0xFF92400E))
                                Spacer(Modifier.height(8.dp))
                                WideKpi(
                                    "True Profit (Sales - All)",
                                    k.trueProfit,
                                    profitBg(k.trueProfit),
                                    profitFg(k.trueProfit),
                                    big = true
                                )
                                Spacer(Modifier.height(8.dp))
                                WideKpi("Discounts", k.discounts, Color(0xFFF3E8FF), Color(0xFF6B21A8))
                            }
                            Column(Modifier.weight(1f)) {
                                WideKpi("Purchases", k.purchases, Color(0xFFF1F5F9), Color(0xFF475569))
                                Spacer(Modifier.height(8.dp))
                                WideKpi(
                                    "Stock Value",
                                    k.purchases - k.cogs,
                                    Color(0xFFB45309),
                                    Color.White
                                )
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        // The border is drawn on the outer Box, so the whole header row, including
                        // the chevron icon, stays clickable inside one outlined area.
                        Box(Modifier.fillMaxWidth().border(1.dp, Gray200, RoundedCornerShape(8.dp))) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { expenseExpanded = !expenseExpanded }
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "View Expense Breakdown",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp,
                                    color = Gray600,
                                    modifier = Modifier.weight(1f)
                                )
                                Icon(
                                    if (expenseExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                    contentDescription = null,
                                    tint = Gray600
                                )
                            }
                        }
                        if (expenseExpanded) {
                            // The breakdown is computed only while the section is expanded.
                            // Collapsing the section removes this remember from the composition,
                            // so reopening it computes the breakdown afresh.
                            val breakdown = remember(mine) { Calc.expenseBreakdown(mine) }
                            if (breakdown.isEmpty()) {
                                Text("No expenses recorded yet.", fontSize = 11.sp, color = Gray500)
                            } else {
                                // Each element is destructured into a label and a total. The total
                                // is formatted with Money.plain, unlike the KPI cards, which use
                                // Money.ksh.
                                breakdown.forEach { (label, total) ->
                                    Row(
                                        Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(label, fontSize = 11.sp, color = Gray600)
                                        Text(Money.plain(total), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        // This button only raises the local flag. The advice dialog and its
                        // month-range data are built at the bottom of HomeTab.
                        OutlinedButton(
                            onClick = { adviceOpen = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = Color(0xFFE0E7FF),
                                contentColor = Color(0xFF4338CA)
                            )
                        ) {
                            Icon(Icons.Default.AutoAwesome, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Business Advice", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Profit line trend
                val trend = remember(s.entries, active.id, s.range) {
                    // The trend is keyed on the same three inputs as mine. It returns a pair whose
                    // first and second parts are passed to LineChart in that order.
                    Calc.profitTrend(s.entries, active.id, s.range)
                }
                SectionCard("Profit Trend") {
                    LineChart(trend.first, trend.second)
                }

                // Expense breakdown donut
                SectionCard("Expense Breakdown") {
                    // This call does not go through the remembered breakdown above. It runs
                    // Calc.expenseBreakdown(mine) directly each time this block recomposes,
                    // whether or not the toggle is expanded.
                    DonutChart(Calc.expenseBreakdown(mine), modifier = Modifier.fillMaxWidth())
                }

                // Business vs Personal donut
                SectionCard("Personal vs Business") {
                    // Slices with a value of zero or less are dropped before they reach the donut.
                    // If both values are zero, DonutChart receives an empty list.
                    val bizVsPersonal = listOf("Biz Expenses" to k.costs, "Personal Withdrawals" to k.withdrawals)
                        .filter { it.second > 0 }
                    DonutChart(bizVsPersonal, modifier = Modifier.fillMaxWidth())
                }
                // The extra bottom space lets the last card scroll clear of the undo pill, which
                // is drawn over the bottom of the Box.
                Spacer(Modifier.height(88.dp))
            }
        }

        // The pill's visibility depends only on undoEntryId in the state. Tapping UNDO calls
        // undoLastSale, and the pill disappears once the view model clears that id.
        if (s.undoEntryId != null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                shape = RoundedCornerShape(24.dp),
                color = Gray800
            ) {
                Row(
                    Modifier.padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Sale logged", color = Color.White)
                    TextButton(onClick = { vm.undoLastSale() }) { Text("UNDO") }
                }
            }
        }
    }

    if (addBiz) {
        // The dialog is closed only after addBusiness has been called. Dismissing the dialog
        // closes it without calling the view model.
        AddBusinessDialog(
            onDismiss = { addBiz = false },
            onConfirm = { name, cat ->
                vm.addBusiness(name, cat)
                addBiz = false
            }
        )
    }

    // Both conditions are needed. If there is no active business, the dialog stays hidden even
    // while the flag is set, and the check smart-casts active for QuickSaleDialog.
    if (quickSale && active != null) {
        QuickSaleDialog(s, active, vm) { quickSale = false }
    }

    if (adviceOpen && active != null) {
        // The advisor always looks at the current month, whatever range the dashboard uses. These
        // lists are not remembered, so they are rebuilt on each recomposition while the dialog is
        // open.
        val cash = Calc.entriesIn(s.entries, active.id, RangeMode.MONTH)
        val credit = Calc.receivablesIn(s.receivables, active.id, RangeMode.MONTH)
        AlertDialog(
            onDismissRequest = { adviceOpen = false },
            confirmButton = {
                TextButton(onClick = { adviceOpen = false }) { Text("Close") }
            },
            title = { Text("Business Advisor") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each string the advisor returns becomes its own Text line in the dialog, in
                    // the order returned.
                    Calc
                        .advisor(
                            cash,
                            credit,
                            s.inventory,
                            active.id
                        )
                        .forEach { line -> Text(line, fontSize = 14.sp) }
                    // This footnote is static. It does not change with the number of advice lines
                    // above it.
                    Text(
                        "Automated analysis of this month's data.",
                        color = Gray500,
                        fontSize = 11.sp
                    )
                }
            }
        )
    }
}
