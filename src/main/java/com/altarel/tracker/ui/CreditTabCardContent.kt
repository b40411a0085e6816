package com.altarel.tracker.ui

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Receivable

// Body of one credit card: the receivable and the tab's shared state holders pass straight through.
class CreditTabCardContent(
    val r: Receivable,
    val vm: AppViewModel,
    val biz: Business,
    val ctx: Context,
    val editing: MutableState<Receivable?>,
    val showForm: MutableState<Boolean>,
    val payTarget: MutableState<Receivable?>
) {

    @Composable
    operator fun invoke() {
        Column {
            CreditItemContent(r, vm, biz, ctx, editing, showForm, payTarget)
        }
    }
}
