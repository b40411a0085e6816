/*
 * Shows the active business's inventory catalog, with a CSV export, a bottom sheet for adding or
 * editing items, and a dialog for producing finished goods from raw materials. CatalogTab keeps
 * three remembered flags (the sheet's visibility, the item being edited and the produce dialog's
 * visibility) and shows the sheet or dialog while its flag is true. ItemSheet keeps every form
 * field in local state and only reaches the view model through vm.saveItem or vm.toast when a
 * button is pressed. ProduceDialog reads stock straight from UiState, so its shortfall checks
 * follow each new inventory state. Every list is first narrowed to items whose businessId matches
 * the active business.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.AppViewModel
import com.altarel.tracker.UiState
import com.altarel.tracker.data.Business
import com.altarel.tracker.data.InventoryItem
import com.altarel.tracker.data.RecipeLine

/**
 * Each pair is a stored type key and its picker label. ItemSheet's picker looks up its current
 * selection in this list by key.
 */
private val TYPES = listOf("retail" to "Standard Item (Bought & Sold)", "service" to "Service (No Stock Tracking)",
    "raw" to "Raw Material (Used for Production)", "finished" to "Produced Good (Made from Raw Materials)")

/**
 * Maps a type key to a short label and its colours. Any key other than service, raw or finished,
 * including an empty one, is shown as RETAIL.
 */
@Composable
private fun TypeBadge(s: String) {
    val (label, bg, fg) = when (s) {
        "service" -> Triple("SERVICE", Color(0xFFDBEAFE), Color(0xFF1E40AF))
        "raw" -> Triple("RAW MAT.", Color(0xFFFEF9C3), Color(0xFF854D0E))
        "finished" -> Triple("PRODUCT", Color(0xFFF3E8FF), Color(0xFF6B21A8))
        else -> Triple("RETAIL", Color(0xFFF3F4F6), Gray800)
    }
    Text(label, modifier = Modifier.background(bg, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

/**
 * Without an active business the tab shows a placeholder and returns early, so none of its state
 * is created.
 */
@Composable
fun CatalogTab(s: UiState, vm: AppViewModel) {
    val biz = s.activeBiz
    if (biz == null) { ComingSoon("Catalog", "Add a business on Home first"); return }
    val showSheet = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<InventoryItem?>(null) }
    val showProduce = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Only this business's items are listed, and row keys below come from their ids.
    val items = s.inventory.filter { it.businessId == biz.id }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Inventory & Catalog", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        // CatalogTabRow is built from the item list, the view model and the three state holders,
        // and its result is invoked with the list's item scope.
        item { CatalogTabRow(items, vm, editing, showSheet, showProduce)(this) }
        item {
            OutlinedButton(onClick = {
                val csv = buildString {
                    // Asset Value is stock times price, with a null stock counted as 0. For
                    // example, price 50 and stock 4 give 200 before num2 formats it.
                    appendLine("Name,Type,Price (Ksh),Stock/Batch,Asset Value,COGS/Unit")
                    s.inventory.filter { it.businessId == biz.id }.forEach { itm ->
                        val v = (itm.stock ?: 0.0) * itm.price
                        val cogs = itm.cogs ?: 0.0
                        // Only the name goes through csvField. The type key is written as stored.
                        // Services export N/A for stock and 0 for COGS, whatever their stored
                        // values are.
                        appendLine(listOf(csvField(itm.name), itm.itemType, num2(itm.price),
                            if (itm.itemType == "service") "N/A" else (itm.stock?.toString() ?: "0"),
                            num2(v), if (itm.itemType == "service") "0" else num2(cogs)).joinToString(","))
                    }
                }
                vm.shareCsv(ctx, "Catalog Export", csv, "Catalog.csv")
            }, modifier = Modifier.fillMaxWidth().height(44.dp)) { Text("Export Catalog as CSV") }
        }
        item { CatalogTabPdfButton(ctx, biz, s, vm)(this) }
        if (items.isEmpty()) item { Text("No items yet. Add your first item above.", color = Gray500) }
        // Lazy list keys must be unique, so two items sharing an id would make Compose throw when
        // laying out the list.
        items(items.size, key = { items[it].id }) { idx ->
            val it = items[idx]
            // The click handler is built from this row's item and the editing and sheet state
            // holders.
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp))
                .clickable(onClick = CatalogTabEditAction(it, editing, showSheet)).padding(12.dp)) {
                Row {
                    Text(it.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    TypeBadge(it.itemType)
                }
                // Service rows leave out COGS and stock. Other rows show a null COGS or stock as
                // 0.0.
                if (it.itemType == "service") Text("Retail: ${num2(it.price)}", fontSize = 13.sp)
                else Text("Retail: ${num2(it.price)}   |   COGS: ${num2(it.cogs ?: 0.0)}   |   Stock: ${it.stock ?: 0.0}", fontSize = 13.sp)
            }
        }
        item { Text("Please ensure logo and header is on each export", color = Gray500, fontSize = 11.sp) }
    }
    // A null editing value makes the sheet work in add mode. Dismissing it only hides it.
    if (showSheet.value) ItemSheet(s, vm, biz, editing.value, { showSheet.value = false })
    if (showProduce.value) ProduceDialog(s, vm, biz, { showProduce.value = false })
}

@Composable
fun ItemSheet(s: UiState, vm: AppViewModel, biz: Business, editing: InventoryItem?, onDismiss: () -> Unit) {
    // The remember calls take no keys, so fields are seeded from editing only when the sheet
    // enters composition. Because the sheet leaves composition on dismiss, each opening seeds them
    // again.
    var name by remember { mutableStateOf(editing?.name ?: "") }
    var type by remember { mutableStateOf(editing?.itemType ?: "retail") }
    // Raw materials are edited as the total batch cost (unit price × stock on hand)
    var priceTxt by remember {
        mutableStateOf(when {
            editing == null -> ""
            // For example, a raw item with unit price 20 and stock 5 opens with 100 in the field.
            // With zero or no stock the unit price is shown unchanged.
            editing.itemType == "raw" -> { val st = editing.stock ?: 0.0; if (st > 0) trimNum(editing.price * st) else trimNum(editing.price) }
            else -> trimNum(editing.price)
        })
    }
    // Blank when adding or when the stored stock is null. On save, blank or unparsable text
    // becomes 0.0 for non-service types.
    var stockTxt by remember { mutableStateOf(editing?.stock?.let { trimNum(it) } ?: "") }
    // The recipe is copied into a new state list, so adding or removing lines does not change the
    // list held by editing before Save.
    val recipe = remember { mutableStateListOf<RecipeLine>().apply { addAll(editing?.recipe ?: emptyList()) } }
    var recPick by remember { mutableStateOf<InventoryItem?>(null) }
    var recQtyTxt by remember { mutableStateOf("") }
    // Recipe materials can only be picked from this business's raw items.
    val raws = s.inventory.filter { it.businessId == biz.id && it.itemType == "raw" }
    // skipPartiallyExpanded opens the sheet at full height, and imePadding below keeps fields
    // above the keyboard.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (editing == null) "Add Item to Catalog" else "Edit Catalog Item", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(name, { name = it }, label = { Text("Item/Service Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Text("ITEM TYPE", color = Gray500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            PickerField("Type", TYPES, TYPES.first { it.first == type }, { it.second }, { type = it.first })
            OutlinedTextField(priceTxt, { priceTxt = it }, label = { Text(when (type) {
                "service" -> "Service price (Ksh)"
                "raw" -> "Total batch cost (Ksh) - all units bought"
                else -> "Selling price per unit (Ksh)"
            }) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            // Services hide the stock field. Any text typed earlier stays in stockTxt, but save
            // passes null stock for services.
            if (type != "service") {
                OutlinedTextField(stockTxt, { stockTxt = it }, label = { Text("Stock quantity") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            }
            // The note appears only when adding a raw item, not when editing one.
            if (type == "raw" && editing == null) {
                Text("The batch cost is recorded automatically as a 'Raw Materials' expense.", color = Gray500, fontSize = 11.sp)
            }
            if (type == "finished") {
                Column(Modifier.fillMaxWidth().background(Blue50, RoundedCornerShape(10.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("RECIPE (raw materials needed for 1 unit)", color = Blue700, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    if (raws.isEmpty()) Text("Add Raw Material items first, then come back to build the recipe.", color = Gray500, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PickerField("Raw material", raws, recPick, { it.name }, { recPick = it }, Modifier.weight(2f))
                        OutlinedTextField(recQtyTxt, { recQtyTxt = it }, label = { Text("Qty") }, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    }
                    // A line needs a picked material and a parsed quantity that is greater than
                    // zero. Otherwise a toast is shown and the recipe is left unchanged.
                    Button(onClick = {
                        val m = recPick; val q = recQtyTxt.toDoubleOrNull()
                        if (m != null && q != null && !(q <= 0)) {
                            // Adding a material already in the recipe sums the quantities. For
                            // example, 2 and then 3 of the same material give one line of 5. This
                            // keeps one line per material id.
                            val i = recipe.indexOfFirst { it.itemId == m.id }
                            if (i >= 0) recipe[i] = recipe[i].copy(qty = recipe[i].qty + q) else recipe.add(RecipeLine(m.id, q))
                            // Clearing the pick and quantity readies the row for the next
                            // material.
                            recPick = null; recQtyTxt = ""
                        } else vm.toast("Select a raw material and enter a valid quantity.")
                    }, modifier = Modifier.fillMaxWidth()) { Text("Add Material to Recipe") }
                    recipe.forEach { line ->
                        val m = s.inventory.firstOrNull { it.id == line.itemId }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${trimNum(line.qty)} x ${m?.name ?: "Unknown item"}", modifier = Modifier.weight(1f), fontSize = 13.sp)
                            // remove deletes the first line equal to this one. The merge above
                            // keeps material ids unique, so this removes only the tapped line.
                            TextButton(onClick = { recipe.remove(line) }) { Text("X", color = Red600) }
                        }
                    }
                }
            }
            // Save needs a non-blank name and a price that parses to zero or more, and finished
            // goods need at least one recipe line. The name is trimmed and the recipe is passed as
            // a plain copy for every type, after which the sheet closes.
            Button(onClick = {
                val p = priceTxt.toDoubleOrNull()
                if (name.isBlank() || p == null || p < 0) { vm.toast("Name and a valid price/cost are required."); return@Button }
                if (type == "finished" && recipe.isEmpty()) { vm.toast("Produced Goods require at least 1 item in their recipe."); return@Button }
                val qty = if (type == "service") null else (stockTxt.toDoubleOrNull() ?: 0.0)
                vm.saveItem(editing?.id, name.trim(), p, qty, type, recipe.toList())
                onDismiss()
            }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                Text(if (editing == null) "Save Item to Catalog" else "Save Changes")
            }
        }
    }
}

@Composable
fun ProduceDialog(s: UiState, vm: AppViewModel, biz: Business, onDismiss: () -> Unit) {
    // Only this business's finished items can be chosen for production.
    val finished = s.inventory.filter { it.businessId == biz.id && it.itemType == "finished" }
    var target by remember { mutableStateOf(finished.firstOrNull()) }
    var qtyTxt by remember { mutableStateOf("1") }
    // The quantity field accepts only digits, so blank, zero or a number too large for Int all
    // fall back to 1. For example, "0" produces 1 unit and "12" produces 12.
    val qty = qtyTxt.toIntOrNull()?.takeIf { it > 0 } ?: 1
    // The picked item is looked up again in the current inventory so recipe and stock reflect the
    // latest state. If the item is no longer there, the remembered copy is used.
    val item = target?.let { t -> s.inventory.firstOrNull { it.id == t.id } ?: t }
    // Production is allowed only for a non-empty recipe whose every material exists and has stock
    // of at least the per-unit qty times the quantity. For example, 0.5 per unit times 4 needs 2,
    // so a stock of 1.5 blocks it.
    val canProduce = item != null && item.recipe.isNotEmpty() && item.recipe.all { l ->
        val m = s.inventory.firstOrNull { it.id == l.itemId }
        m != null && (m.stock ?: 0.0) >= l.qty * qty
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ProduceConfirmButton(item, vm, qty, onDismiss, canProduce) },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Produce Finished Goods") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each choice shows its current stock, with a null stock shown as 0.
                PickerField("What are you producing?", finished, item,
                    { it.name + " (Stock: ${trimNum(it.stock ?: 0.0)})" }, { target = it })
                OutlinedTextField(qtyTxt, { qtyTxt = it.filter { c -> c.isDigit() } }, label = { Text("Quantity") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                if (item != null) {
                    if (item.recipe.isEmpty()) {
                        Text("No recipe defined for this item. Edit it in the catalog.", color = Red700, fontSize = 13.sp)
                    } else {
                        Text("To produce ${qty}x ${item.name}, you need:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // Each line uses the same need-versus-stock rule as canProduce and is
                        // shown in red and bold when short, so the blocking material is visible.
                        item.recipe.forEach { l ->
                            val m = s.inventory.firstOrNull { it.id == l.itemId }
                            val need = l.qty * qty; val have = m?.stock ?: 0.0; val ok = m != null && have >= need
                            Text("${trimNum(need)}x ${m?.name ?: "Unknown item"} ${if (ok) "(Have ${trimNum(have)}) ✓" else "(You only have ${trimNum(have)}) ⚠"}",
                                color = if (ok) Green700 else Red700, fontSize = 13.sp,
                                fontWeight = if (ok) FontWeight.Normal else FontWeight.Bold)
                        }
                    }
                }
            }
        }
    )
}
