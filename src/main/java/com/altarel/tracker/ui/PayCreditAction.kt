/*
 * Shows an outlined button that stores the given receivable in the caller's payTarget state when
 * tapped. Nothing is paid here; a screen observing payTarget decides what follows. The handler is
 * remembered per receivable.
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
internal fun PayCreditAction(
    receivable: Receivable,
    payTarget: MutableState<Receivable?>,
    modifier: Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val onClick = remember(receivable) {
        {
            payTarget.value = receivable
        }
    }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(4.dp),
        content = content,
    )
}
