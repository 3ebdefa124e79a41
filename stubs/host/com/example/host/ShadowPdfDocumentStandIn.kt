// Stand-in for the platform PDF renderer (PdfDocument does nothing under Robolectric): a Robolectric shadow
// that hands each page a recording canvas and writes a real PDF of what was drawn (text, rectangles, lines).
package com.example.host

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.internal.DoNotInstrument
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Registered in src/test/resources/robolectric.properties. The PDF it writes is uncompressed, one content
 * stream per page, standard Helvetica fonts in WinAnsi (Cp1252) encoding: each drawn string appears as
 * `(text) Tj`, with `\`, `(` and `)` escaped by a backslash.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocumentStandIn {
    private val pages = mutableListOf<PdfPageCanvas>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val canvas = PdfPageCanvas(pageInfo.pageWidth, pageInfo.pageHeight)
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        ).also { current = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        // This throws IllegalArgumentException for a page that is not the current one, unlike
        // Android's PdfDocument, which throws IllegalStateException("invalid page") in that case.
        require(page === current) { "invalid page" }
        pages += page.canvas as PdfPageCanvas
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        out.write(pdfBytes(pages))
    }

    @Implementation
    fun close() {
        closed = true
        current = null
    }
}

/**
 * Records drawing as PDF content-stream operators (y flipped: PDF measures up from the bottom). Left
 * uninstrumented, so that Robolectric's canvas shadow doesn't take these calls over.
 */
@DoNotInstrument
class PdfPageCanvas(val pageWidth: Int, val pageHeight: Int) : Canvas() {
    val ops = StringBuilder()

    private fun n(v: Float) = String.format(Locale.US, "%.2f", v)
    private fun y(v: Float) = n(pageHeight - v)
    /**
     * Only the red, green and blue bytes of the paint colour are written, so alpha is dropped
     * here, unlike Android's Canvas, which blends translucent paint.
     */
    private fun color(p: Paint, op: String) =
        "${n(((p.color shr 16) and 255) / 255f)} ${n(((p.color shr 8) and 255) / 255f)} ${n((p.color and 255) / 255f)} $op"

    private fun shape(path: String, p: Paint) {
        ops.append(if (p.style == Paint.Style.STROKE) "${color(p, "RG")} ${n(p.strokeWidth.coerceAtLeast(0.5f))} w $path S\n" else "${color(p, "rg")} $path f\n")
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        if (text.isEmpty()) return
        val font = if (paint.isFakeBoldText || paint.typeface?.isBold == true) "F2" else "F1"
        val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", " ")
        // Text always starts at x here, and paint.textAlign is ignored, unlike Android's Canvas,
        // which centres or right-aligns the text around x for CENTER or RIGHT.
        ops.append("BT /$font ${n(paint.textSize.takeIf { it > 0f } ?: 12f)} Tf ${color(paint, "rg")} ${n(x)} ${y(y)} Td ($escaped) Tj ET\n")
    }

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = drawText(text.substring(start, end), x, y, paint)
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = drawText(text.subSequence(start, end).toString(), x, y, paint)
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = drawText(String(text, index, count), x, y, paint)

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        shape("${n(left)} ${y(bottom)} ${n(right - left)} ${n(bottom - top)} re", paint)
    override fun drawRect(rect: RectF, paint: Paint) = drawRect(rect.left, rect.top, rect.right, rect.bottom, paint)
    override fun drawRect(r: Rect, paint: Paint) = drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), paint)
    /**
     * Rounded rectangles come out with square corners here, with rx and ry ignored, unlike
     * Android's Canvas, which rounds them.
     */
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = drawRect(rect, paint)
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) = drawRect(left, top, right, bottom, paint)

    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
        ops.append("${color(paint, "RG")} ${n(paint.strokeWidth.coerceAtLeast(0.5f))} w ${n(startX)} ${y(startY)} m ${n(stopX)} ${y(stopY)} l S\n")
    }

    /** A circle as four Bezier arcs. */
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        val k = radius * 0.5523f
        val (l, r, t, b) = listOf(cx - radius, cx + radius, cy - radius, cy + radius)
        shape("${n(r)} ${y(cy)} m ${n(r)} ${y(cy + k)} ${n(cx + k)} ${y(b)} ${n(cx)} ${y(b)} c ${n(cx - k)} ${y(b)} ${n(l)} ${y(cy + k)} ${n(l)} ${y(cy)} c " +
            "${n(l)} ${y(cy - k)} ${n(cx - k)} ${y(t)} ${n(cx)} ${y(t)} c ${n(cx + k)} ${y(t)} ${n(r)} ${y(cy - k)} ${n(r)} ${y(cy)} c", paint)
    }
}

/** A minimal PDF 1.4 file: catalog, page tree, two standard fonts, then one page and content stream per page. */
fun pdfBytes(pages: List<PdfPageCanvas>): ByteArray {
    val out = ByteArrayOutputStream()
    val offsets = mutableListOf<Int>()
    fun obj(body: ByteArray) {
        offsets += out.size()
        out.write("${offsets.size} 0 obj\n".toByteArray())
        out.write(body)
        out.write("\nendobj\n".toByteArray())
    }
    out.write("%PDF-1.4\n".toByteArray())
    val kids = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
    obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
    obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
    obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
    obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray())
    pages.forEachIndexed { i, page ->
        obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.pageWidth} ${page.pageHeight}] " +
            "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * i} 0 R >>").toByteArray())
        val content = page.ops.toString().toByteArray(charset("windows-1252"))
        obj("<< /Length ${content.size} >>\nstream\n".toByteArray() + content + "endstream".toByteArray())
    }
    val xref = out.size()
    out.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
    offsets.forEach { out.write(String.format(Locale.US, "%010d 00000 n \n", it).toByteArray()) }
    out.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
    return out.toByteArray()
}
