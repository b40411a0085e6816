/*
 * Holds one table's heading, columns, string rows, header colour, column weights and right-align
 * start for PdfExport.build.
 */
package com.altarel.tracker.data

class PdfTable(
    val heading: String?, val header: List<String>, val rows: List<List<String>>,
    val headerColor: Int, val boldLastRow: Boolean = false,
    val weights: List<Float>? = null, val rightFrom: Int = 1
)
