/*
 * Draws one receivable, picked by list index, as a card in a lazy list. Each call passes the
 * stored view model, business, context and three shared mutable states unchanged to
 * CreditTabCardContent for the chosen item.
 */
package com.altarel.tracker.ui

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Receivable

class CreditTabItemContent(
    val items: List<Receivable>,
    val vm: AppViewModel,
    val biz: Business,
    val ctx: Context,
    val editing: MutableState<Receivable?>,
    val showForm: MutableState<Boolean>,
    val payTarget: MutableState<Receivable?>
) {

    // Renders one receivable of the list as a bordered white card.
    @Composable
    operator fun invoke(lazyListScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val r = items[index]

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFFACC15))
        ) {
            // The trailing () runs the object just built. The same MutableState holders are passed
            // to every card, so a write through any card reaches all holders.
            CreditTabCardContent(
                r = r,
                vm = vm,
                biz = biz,
                ctx = ctx,
                editing = editing,
                showForm = showForm,
                payTarget = payTarget
            )()
        }
    }
}
