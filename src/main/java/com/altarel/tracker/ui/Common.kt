package com.altarel.tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.data.Money
import com.altarel.tracker.data.RangeMode
import com.altarel.tracker.data.ReportPeriod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val CURRENCY = "Ksh"

fun profitBg(v: Double): Color = if (v >= 0) Green50 else Red50
fun profitFg(v: Double): Color = if (v >= 0) Green700 else Red700

// ---------- formatting ----------
fun fmtDate(d: Date): String = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(d)
fun fmtDateMD(d: Date?): String = d?.let { SimpleDateFormat("MMM d", Locale.ENGLISH).format(it) } ?: ""
fun trimNum(v: Double): String = if (v % 1.0 == 0.0) "${v.toLong()}" else "$v"
fun num2(v: Double): String = String.format(Locale.US, "%.2f", v)
/** A CSV field: quoted, with its quotes doubled, when it holds a comma, a quote or a line break. */
fun csvField(s: String): String =
    if (s.any { it in ",\"\r\n" }) "\"" + s.replace("\"", "\"\"") + "\"" else s

// ---------- layout pieces ----------
@Composable
fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            title?.let { Text(it, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Gray800) }
            content()
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Gray800)
}

/** A dark card; its content is drawn in near-white text. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Navy900)
    ) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

@Composable
fun ComingSoon(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Gray800)
        Text(subtitle, color = Gray500)
    }
}

@Composable
fun EmptyHint(text: String) {
    Text(text, color = Gray500, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(16.dp))
}

/** Heading of the portfolio page. */
@Composable
fun StatusBar() {
    Text("Portfolio: all businesses", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Gray800)
}

/** The month the portfolio ranking covers. */
@Composable
fun MonthNav() {
    Text("Ranking for " + SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(Date()),
        fontWeight = FontWeight.Bold, color = Gray600)
}

@Composable
fun BusinessHead(name: String) {
    Text(name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Navy900)
}

enum class Tone(val color: Color) { Blue(Blue700), Red(Red700), Orange(Color(0xFFC2410C)), Green(Green700) }

@Composable
fun KvRow(label: String, value: Double, tone: Tone) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = Gray700, modifier = Modifier.weight(1f))
        Text(Money.ksh(value), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = tone.color)
    }
}

// ---------- inputs ----------
@Composable
fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirmLabel, color = Red700) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** A read-only field that opens a menu of [options]. */
@Composable
fun <T> PickerField(
    label: String, options: List<T>, selected: T?, labelOf: (T) -> String,
    onSelect: (T) -> Unit, modifier: Modifier? = null,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier ?: Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = selected?.let(labelOf) ?: "", onValueChange = {}, readOnly = true,
            label = { Text(label) }, modifier = Modifier.fillMaxWidth()
        )
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o ->
                DropdownMenuItem(text = { Text(labelOf(o)) }, onClick = { onSelect(o); open = false })
            }
        }
    }
}

@Composable
fun DateButton(date: Date, onChange: (Date) -> Unit) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text(fmtDate(date)) }
    if (open) {
        val picker = rememberDatePickerState(initialSelectedDateMillis = date.time)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { picker.selectedDateMillis?.let { onChange(Date(it)) }; open = false }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } }
        ) { DatePicker(picker) }
    }
}

@Composable
fun DateRangeBar(range: RangeMode, onChange: (RangeMode) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = range == RangeMode.MONTH, onClick = { onChange(RangeMode.MONTH) }, label = { Text("Month") })
        FilterChip(selected = range == RangeMode.YEAR, onClick = { onChange(RangeMode.YEAR) }, label = { Text("Year") })
    }
}

@Composable
fun PeriodChipLabel(period: ReportPeriod) {
    Text(period.label, fontSize = 12.sp)
}
