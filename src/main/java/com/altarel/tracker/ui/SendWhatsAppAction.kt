/*
 * Shows a green button that starts a WhatsApp chat about a credit. The phone passes through
 * formatPhoneForWA, and the invoiceMessage text is encoded into a wa.me link opened with an
 * ACTION_VIEW intent.
 */
package com.altarel.tracker.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.Receivable

@Composable
internal fun SendWhatsAppAction(
    receivable: Receivable,
    vm: AppViewModel,
    biz: Business,
    ctx: Context,
    modifier: Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Opens a WhatsApp chat with the invoice text prefilled.
    val onClick = remember(receivable, vm, biz, ctx) {
        {
            val phone = formatPhoneForWA(receivable.customerPhone)
            // An empty formatted number leaves nothing to send to, so the user is asked to add
            // one.
            if (phone.isEmpty()) {
                vm.toast("Add a phone number for ${receivable.customerName} first.")
            } else {
                val text = invoiceMessage(receivable, biz.name)
                // Uri.encode escapes spaces, newlines and symbols (a space becomes %20), so the
                // whole message stays one query value.
                val url = "https://wa.me/$phone?text=${Uri.encode(text)}"
                // Any failure to start the activity, such as no app able to open the link, ends in
                // a toast rather than a crash.
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    vm.toast("Could not open WhatsApp.")
                }
            }
        }
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E)),
        contentPadding = PaddingValues(4.dp),
        content = content,
    )
}
