/*
 * Shows an outlined button that, when tapped, records the given receivable as the one being edited
 * and sets showForm to true. Both states belong to the caller, so the form opened from them can
 * read which credit to load. The click handler is remembered per receivable.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altarel.tracker.data.Receivable

@Composable
internal fun EditCreditAction(
    receivable: Receivable,
    editing: MutableState<Receivable?>,
    showForm: MutableState<Boolean>,
    modifier: Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val onClick = remember(receivable) {
        {
            editing.value = receivable
            showForm.value = true
        }
    }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(4.dp),
        content = content,
    )
}
