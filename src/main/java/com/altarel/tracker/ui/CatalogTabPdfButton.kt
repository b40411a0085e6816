/*
 * Renders a full-width button that builds a catalog PDF from the current inventory and hands the
 * file to PdfExport.share. The click handler is remembered and keyed on context, business, state
 * and model. It is rebuilt only when one of these changes, and it reads state.inventory from the
 * state it captured.
 */
package com.altarel.tracker.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.PdfExport
import java.io.File

internal class CatalogTabPdfButton(
    private val context: Context,
    private val business: Business,
    private val state: UiState,
    private val model: AppViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        OutlinedButton(
            onClick = remember(context, business, state, model) {
                {
                    try {
                        val file: File? = PdfExport.catalogPdf(context, business, state.inventory)
                        // A null result from catalogPdf leads to a toast asking for items, and
                        // nothing is shared.
                        if (file == null) {
                            model.toast("Add items first.")
                        } else {
                            PdfExport.share(context, file, "Share catalog")
                        }
                    } catch (e: Exception) {
                        // Any exception from building or sharing becomes a toast with its message,
                        // so a click never throws out of the handler.
                        model.toast("Could not create PDF: " + e.message)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Export Catalog as PDF") }
        )
    }
}
