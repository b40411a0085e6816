/*
 * Draws one row of a lazy history list, picked by index from a prebuilt list of HistoryRow values:
 * headers become bold uppercase gray text and items become an EntryCard. Edit passes the row's
 * entry to onEdit, while delete only stores the row in the shared toDelete state.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altarel.tracker.data.Entry

class HistoryTabItem(val items: List<HistoryRow>,
                     val onEdit: (Entry) -> Unit,
                     val toDelete: MutableState<HistoryRow?>
)
{
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
    {
        with(scope) {
            // The index must lie within items, or this lookup throws.
            val row = items[index]
            when (row) {
                is HistoryRow.Header -> Text(row.title.uppercase(), color = Gray500,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp))
                is HistoryRow.Item -> {
                    val e = row.e
                    // Both callbacks are remembered with row (and onEdit) as keys, so EntryCard
                    // gets the same lambdas across recompositions until those keys change.
                    EntryCard(e,
                        remember(onEdit, row) { { onEdit(e) } },
                        remember(row) { { toDelete.value = row } })
                }
            }
        }
    }
}
