/*
 * Shows a scrollable portfolio summary built from the entries, receivables and businesses held in
 * UiState. Calc.portfolio turns those three lists into overall totals and a per-business ranking,
 * and that result is kept across recompositions until one of the lists changes. The column shows a
 * status bar, a card of four overall KPIs, month navigation, then one card per ranked business,
 * ending with bottom padding.
 */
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
import com.altarel.tracker.data.Money

@Composable
fun PortfolioTab(state: UiState) {
    // Recomputes only when one of these three keys changes; if Calc.portfolio ever reads another
    // UiState field, add it here or the figures go stale.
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
                    // Equal weights split each row into two same-width KPI tiles.
                    Kpi("Total Sales", p.sales, containerColor = Blue50, fg = Blue700, modifier = Modifier.weight(1f))
                    Kpi("Total Expenses", p.costs, containerColor = Red50, fg = Red700, modifier = Modifier.weight(1f))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Kpi("Total Withdrawals", p.withdrawals, containerColor = Gray50, fg = Gray500, modifier = Modifier.weight(1f))
                    Kpi("Total Net Profit", p.net, containerColor = Green50, fg = Green700, modifier = Modifier.weight(1f))
                }
            }
        }
        item { MonthNav() }

        // When the ranking is empty this hint shows and the itemsIndexed below emits nothing.
        if (p.ranking.isEmpty()) {
            item { EmptyHint("No businesses yet — add one in the First Business tab.") }
        }

        // Cards follow the order of p.ranking as Calc returns it; the index is unused and no key
        // is given, so items are tracked by position.
        itemsIndexed(p.ranking) { _, r ->
            SectionCard {
                BusinessHead(r.name)
                Text(
                    "Business Sales = ${Money.ksh(r.sales)}",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Red700)
                Text(
                    "Net Profit = Sales − Expenses",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Green700)
                Divider(color = Gray700, thickness = 1.dp)
                KvRow("Total Sales", r.sales, tone = Tone.Blue)
                KvRow("Total Business Expenses", r.costs, tone = Tone.Red)
                // Derived here rather than by Calc, e.g. sales 5000 and costs 3000 show 2000;
                // r.net below comes from Calc.
                KvRow("Total Sales less Business Expenses", r.sales - r.costs, tone = Tone.Orange)
                KvRow("Net Business Profit (Loss)", r.net, tone = Tone.Green)
            }
        }

        // Leaves room below the last card.
        item { Spacer(Modifier.height(16.dp)) }
    }
}
