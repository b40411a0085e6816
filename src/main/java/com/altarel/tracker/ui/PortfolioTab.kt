package com.altarel.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altarel.tracker.UiState
import com.altarel.tracker.data.Calc

@Composable
fun PortfolioTab(state: UiState) {
    // Recomputed only when one of these three keys changes by equals; any other UiState field that
    // Calc.portfolio reads would show a stale value until one of these changes.
    val p = remember(state.entries, state.receivables, state.businesses) {
        Calc.portfolio(state.entries, state.receivables, state.businesses)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { StatusBar() }
        item {
            SectionCard("Overall Monthly Summary") {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights split each row into two columns of the same width.
                    Kpi("Total Sales", p.sales, bg = blue50, accent = blue700, modifier = Modifier.weight(1f))
                    Kpi("Total Expenses", p.costs, bg = red50, accent = red700, modifier = Modifier.weight(1f))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Kpi("Total Withdrawals", p.withdrawals, bg = gray50, accent = gray500, modifier = Modifier.weight(1f))
                    Kpi("Total Net Profit", p.net, bg = green50, accent = green700, modifier = Modifier.weight(1f))
                }
            }
        }
        item { MonthNav() }

        // With an empty ranking, itemsIndexed below emits nothing, so this hint is the only
        // content after MonthNav.
        if (p.ranking.isEmpty()) {
            item { EmptyHint("No businesses yet — add one in the First Business tab.") }
        }

        // Cards appear in the order of p.ranking as returned by Calc.portfolio; nothing here
        // re-sorts it.
        itemsIndexed(p.ranking) { _, r ->
            SectionCard {
                BusinessHead(r.biz)
                Text(
                    "Business Sales = ${fmt(r.agg.costOfSales)}",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, color = red700)
                Text(
                    "Net Profit = Sales − Expenses",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, color = green700)
                Divider(color = gray700, thickness = 1.dp)
                KvRow("Total Sales", r.agg.totalSales, tone = Tone.Blue)
                KvRow("Total Business Expenses", r.agg.totalBizExp, tone = Tone.Red)
                KvRow("Total Sales less Business Expenses", r.agg.sub3, tone = Tone.Orange)
                KvRow("Applied Tax", r.agg.tax, tone = Tone.Yellow)
                KvRow("Net Business Profit (Loss)", r.agg.netProfit, tone = Tone.Green)
                // Commission due shown is the sum of the two commission fields, not either alone.
                KvRow("Sales Commission Due", r.agg.comAfterW + r.agg.recComYTD, tone = Tone.Purple)
                // Zero or negative receivables hide this row rather than showing a zero.
                if (r.agg.selfReceivables > 0) {
                    KvRow("Total Payment Should Receive", r.agg.selfReceivables, tone = Tone.Gray)
                }
                KvRow("Your Profit Share", r.agg.myPS, green = true, bold = true)
            }
        }

        item { Spacer(Modifier.height(16.dp)) }
    }
}
