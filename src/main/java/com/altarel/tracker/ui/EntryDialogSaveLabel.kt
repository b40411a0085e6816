/*
 * Shows the confirm button text, "Update Entry" when an existing entry is being edited and "Save
 * Entry" otherwise.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.altarel.tracker.data.Entry

@Composable
fun RowScope.SaveLabel(editing: Entry?) {
    Text(if (editing != null) "Update Entry" else "Save Entry", fontWeight = FontWeight.Bold)
}
