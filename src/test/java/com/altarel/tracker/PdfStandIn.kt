/*
 * A Robolectric shadow for `PdfDocument`. `startPage` hands back a real `Page` around a canvas
 * that appends every `drawText` string and a newline to one buffer shared by all pages. `writeTo`
 * writes that buffer as bytes, and page finishing and closing do nothing.
 */
package com.altarel.tracker

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no PDF engine: this stand-in for PdfDocument writes the text drawn on its pages. */
@Implements(PdfDocument::class)
class PdfStandIn {
    private val text = StringBuilder()
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = object : Canvas() { override fun drawText(t: String, x: Float, y: Float, p: Paint) { text.append(t).append('\n') } }
        // The `Page` constructor is not accessible, so it is reached through reflection and made
        // accessible.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }
    @Implementation fun finishPage(page: PdfDocument.Page) {}
    @Implementation fun writeTo(out: OutputStream) = out.write(text.toString().toByteArray())
    @Implementation fun close() {}
}
