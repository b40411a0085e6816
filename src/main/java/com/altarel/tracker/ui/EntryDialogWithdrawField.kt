package com.altarel.tracker.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Holds the personal withdrawal as the raw typed string, with no parsing or validation here.
 */
@Composable
fun ColumnScope.WithdrawField(
    withdrawText: MutableState<String>,
) {
    OutlinedTextField(
        value = withdrawText.value,
        onValueChange = { withdrawText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Personal Withdrawal ($CURRENCY)") },
        keyboardOptions = decimal,
        singleLine = true,
    )
}
