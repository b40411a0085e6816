/*
 * Draws two small Compose charts on a Canvas. The line chart plots a series as a smoothed curve
 * with a shaded area, dots and a zero baseline, and puts its labels in a row below. The donut
 * chart splits a full ring among slices by each slice's share of their sum, with a legend to its
 * right. Both take plain lists and hold no state, and slice colors cycle through ChartColors by
 * index.
 */
package com.altarel.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altarel.tracker.data.Money
import kotlin.math.max
import kotlin.math.min

// Lightweight charts drawn on Compose Canvas.

val ChartColors = listOf(
    Color(0xFF3B82F6), Color(0xFFEF4444), Color(0xFFF59E0B),
    Color(0xFF10B981), Color(0xFF8B5CF6), Color(0xFFEC4899)
)

@Composable
fun LineChart(labels: List<String>, values: List<Double>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            if (values.isEmpty()) return@Canvas
            // Zero is always kept inside the range so the baseline stays on the chart; for values
            // [5, 10], minV is 0 and maxV is 10, so y(10) is the top and y(0) is the bottom.
            val minV = min(values.min(), 0.0)
            val maxV = max(values.max(), 0.0)
            // When every value is equal to zero the range would be 0, so it is replaced by 1 to
            // avoid dividing by zero.
            val range = (maxV - minV).let { if (it == 0.0) 1.0 else it }
            // n points span the full width in n-1 gaps; a single point sits at x = 0 because i is
            // 0.
            val step = if (values.size > 1) size.width / (values.size - 1) else size.width
            // Maps a value to a y coordinate, with larger values nearer the top.
            fun y(v: Double) = (size.height - ((v - minV) / range) * size.height).toFloat()
            val pts = values.mapIndexed { i, v -> Offset(i * step, y(v)) }

            val yZero = y(0.0)
            drawLine(Gray200, Offset(0f, yZero), Offset(size.width, yZero), 2f)

            val path = Path().apply {
                moveTo(pts.first().x, pts.first().y)
                for (i in 1 until pts.size) {
                    val prev = pts[i - 1]; val cur = pts[i]
                    // Both control points sit at the horizontal midpoint and keep the y of their
                    // own end, so the curve is flat at each point and does not overshoot between
                    // them.
                    val cx = (prev.x + cur.x) / 2f
                    cubicTo(cx, prev.y, cx, cur.y, cur.x, cur.y)
                }
            }
            val fill = Path().apply {
                addPath(path)
                // The fill closes down to the canvas bottom edge, not to the zero line.
                lineTo(pts.last().x, size.height); lineTo(pts.first().x, size.height); close()
            }
            drawPath(fill, Blue700.copy(alpha = 0.08f))
            drawPath(path, Blue700, style = Stroke(width = 5f, cap = StrokeCap.Round))
            pts.forEach { drawCircle(Blue700, 7f, it) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Labels are spread evenly by SpaceBetween, independent of the point x positions and
            // of how many values there are.
            labels.forEach { Text(it, fontSize = 9.sp, color = Gray500) }
        }
    }
}

@Composable
fun DonutChart(slices: List<Pair<String, Double>>, modifier: Modifier = Modifier) {
    val total = slices.sumOf { it.second }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Canvas(Modifier.size(110.dp)) {
            val stroke = 28f
            // Inset by half the stroke on each side so the thick ring stays inside the canvas.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // -90 degrees starts the first slice at the top of the ring.
            var start = -90f
            // An empty or non-positive total draws a plain grey ring instead of dividing by it.
            if (total <= 0) {
                drawArc(Gray200, 0f, 360f, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2), size = arcSize, style = Stroke(stroke))
            } else {
                slices.forEachIndexed { i, (_, v) ->
                    val sweep = (v / total * 360f).toFloat()
                    drawArc(ChartColors[i % ChartColors.size], start, sweep, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2), size = arcSize, style = Stroke(stroke))
                    start += sweep
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The legend still lists every slice after this notice.
            if (total <= 0) Text("No data yet", fontSize = 11.sp, color = Gray500)
            slices.forEachIndexed { i, (name, v) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Box(Modifier.size(9.dp).background(ChartColors[i % ChartColors.size], CircleShape))
                    Spacer(Modifier.width(6.dp))
                    Text("$name: ${Money.ksh(v)}", fontSize = 11.sp)
                }
            }
        }
    }
}
