/*
 * Builds a fixed set of demo scanned documents by painting fake paper sheets into bitmaps, saving
 * them as JPEGs in the app cache, and wrapping the file paths in ScannedDocument and ScannedPage
 * models. buildDemoDocuments drives everything. It calls one render method per sheet, saves the
 * flat sheet, then passes that bitmap to renderAngledDeskCapture for a tilted "desk photo" version
 * and saves that too. Only after both saves are the bitmaps recycled. The four documents then
 * point at the same few files in different combinations, so one image backs pages in several
 * documents.
 */
package top.drarivan.paperscan.data.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ScannedDocument
import top.drarivan.paperscan.domain.model.ScannedPage
import java.io.File

object PaperScanDemoScenario {

    /**
     * Writes seven JPEGs under the cache directory and returns four documents that reference them
     * by absolute path. Every call renders and writes all images again, so the work and disk
     * writes repeat on each call. isEn picks both the folder and every visible string, so the
     * English and Spanish image sets never overwrite each other. The byte counts, date labels and
     * timestamps are literals and are not measured from the written files.
     */
    fun buildDemoDocuments(context: Context, isEn: Boolean): List<ScannedDocument> {
        // mkdirs() runs each time; when the folder already exists it does nothing and the files
        // inside are replaced by the writes below.
        val dir = File(context.cacheDir, if (isEn) "paperscan_demo_en" else "paperscan_demo_es").apply { mkdirs() }
        val invJpg = File(dir, "doc_invoice_proc.jpg")
        val invRaw = File(dir, "doc_invoice_raw.jpg")
        val techJpg = File(dir, "doc_report_proc.jpg")
        val techRaw = File(dir, "doc_report_raw.jpg")
        val ndaJpg = File(dir, "doc_nda_proc.jpg")
        val ndaRaw = File(dir, "doc_nda_raw.jpg")
        val ckJpg = File(dir, "doc_handover_proc.jpg")

        // One quad is shared by every angled capture and by every page that uses one, so the page
        // metadata matches the corners that renderAngledDeskCapture actually drew. On the 900×1272
        // canvas the top-left corner lands at (117, 114.48) and the bottom-right at (810,
        // 1151.16).
        val deskQuad = NormalizedQuad(
            tlX = 0.13f, tlY = 0.09f,
            trX = 0.86f, trY = 0.115f,
            brX = 0.90f, brY = 0.905f,
            blX = 0.105f, blY = 0.885f,
            confidence = 0.98f,
        )

        // Order matters: the flat sheet is saved, then used as the source for the capture, and
        // recycled only after the capture exists. Recycling it before renderAngledDeskCapture
        // would leave drawBitmap with a recycled source.
        val invSheet = renderInvoiceSheet(isEn)
        SafeImageDecoder.writeJpegAtomic(invSheet, invJpg, 92)
        val invCapture = renderAngledDeskCapture(invSheet, deskQuad)
        SafeImageDecoder.writeJpegAtomic(invCapture, invRaw, 92)
        invCapture.recycle()
        invSheet.recycle()

        val techSheet = renderTechReportSheet(isEn)
        SafeImageDecoder.writeJpegAtomic(techSheet, techJpg, 92)
        val techCapture = renderAngledDeskCapture(techSheet, deskQuad)
        SafeImageDecoder.writeJpegAtomic(techCapture, techRaw, 92)
        techCapture.recycle()
        techSheet.recycle()

        val ndaSheet = renderContractSheet(isEn)
        SafeImageDecoder.writeJpegAtomic(ndaSheet, ndaJpg, 92)
        val ndaCapture = renderAngledDeskCapture(ndaSheet, deskQuad)
        SafeImageDecoder.writeJpegAtomic(ndaCapture, ndaRaw, 92)
        ndaCapture.recycle()
        ndaSheet.recycle()

        // The handover sheet gets no angled capture. Pages that use it pass ckJpg as both path
        // arguments, with NormalizedQuad.FULL instead of deskQuad.
        val ckSheet = renderHandoverSheet(isEn)
        SafeImageDecoder.writeJpegAtomic(ckSheet, ckJpg, 92)
        ckSheet.recycle()

        // Pages are built positionally: the first path is the angled capture and the second is the
        // flat sheet, followed by the quad, 0, a filter, and 900 × 1272, which match the size of
        // every rendered bitmap. This document borrows the invoice and contract images for its
        // second and third pages.
        val techProject = ScannedDocument(
            id = "demo_report",
            title = if (isEn) "Technical_Report_V4" else "Informe_Tecnico_V4",
            createdAtMs = 1_796_739_520_000L,
            updatedAtMs = 1_796_739_520_000L,
            pages = listOf(
                ScannedPage("demo_p1", techRaw.absolutePath, techJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
                ScannedPage("demo_p2", invRaw.absolutePath, invJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
                ScannedPage("demo_p3", ndaRaw.absolutePath, ndaJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
            ),
            quality = PdfQuality.BALANCED,
            ocrPreview = if (isEn) "Structural analysis PDF architecture local OCR" else "Arquitectura procesamiento documental OCR local",
            sizeBytes = 1_840_000L,
            relativeDateOverride = if (isEn) "8 min ago" else "Hace 8 min",
        )

        // Its second page reuses the handover image, so this document mixes a deskQuad page with a
        // FULL-quad page.
        val invoiceProject = ScannedDocument(
            id = "demo_invoice",
            title = if (isEn) "Service_Invoice_2026" else "Factura_Servicios_2026",
            createdAtMs = 1_796_736_400_000L,
            updatedAtMs = 1_796_736_400_000L,
            pages = listOf(
                ScannedPage("demo_i1", invRaw.absolutePath, invJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
                ScannedPage("demo_i2", ckJpg.absolutePath, ckJpg.absolutePath, NormalizedQuad.FULL, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
            ),
            quality = PdfQuality.HIGH,
            ocrPreview = if (isEn) "Invoice subtotal tax total payment" else "Factura subtotal impuestos total pago",
            sizeBytes = 1_210_000L,
            relativeDateOverride = if (isEn) "1 hr ago" else "Hace 1 h",
        )

        // Four pages that reuse all four sheets. Only the second page uses ScanFilter.GRAYSCALE,
        // so the same report image appears here with a different filter than in techProject.
        val ndaProject = ScannedDocument(
            id = "demo_nda",
            title = if (isEn) "Confidentiality_NDA" else "Contrato_Confidencialidad",
            createdAtMs = 1_796_725_600_000L,
            updatedAtMs = 1_796_725_600_000L,
            pages = listOf(
                ScannedPage("demo_n1", ndaRaw.absolutePath, ndaJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
                ScannedPage("demo_n2", techRaw.absolutePath, techJpg.absolutePath, deskQuad, 0, ScanFilter.GRAYSCALE, 900, 1272),
                ScannedPage("demo_n3", invRaw.absolutePath, invJpg.absolutePath, deskQuad, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
                ScannedPage("demo_n4", ckJpg.absolutePath, ckJpg.absolutePath, NormalizedQuad.FULL, 0, ScanFilter.MAGIC_COLOR, 900, 1272),
            ),
            quality = PdfQuality.BALANCED,
            ocrPreview = if (isEn) "Non disclosure agreement services clauses" else "Acuerdo confidencialidad prestacion servicios",
            sizeBytes = 2_480_000L,
            relativeDateOverride = if (isEn) "Today" else "Hoy",
        )

        // The only single-page document and the only one using ScanFilter.BLACK_WHITE and
        // PdfQuality.COMPACT.
        val handoverProject = ScannedDocument(
            id = "demo_handover",
            title = if (isEn) "Site_Handover_Note" else "Acta_Entrega_Obra",
            createdAtMs = 1_796_650_000_000L,
            updatedAtMs = 1_796_650_000_000L,
            pages = listOf(
                ScannedPage("demo_h1", ckJpg.absolutePath, ckJpg.absolutePath, NormalizedQuad.FULL, 0, ScanFilter.BLACK_WHITE, 900, 1272),
            ),
            quality = PdfQuality.COMPACT,
            ocrPreview = if (isEn) "Inspection certificate handover verified" else "Acta entrega conformidad inspeccion",
            sizeBytes = 640_000L,
            relativeDateOverride = if (isEn) "Yesterday" else "Ayer",
        )

        // List order follows createdAtMs from the largest value to the smallest, matching the
        // relativeDateOverride sequence from "8 min ago" to "Yesterday".
        return listOf(techProject, invoiceProject, ndaProject, handoverProject)
    }

    /**
     * Composes a fake photo of the sheet lying on a dark desk. The steps are a gradient
     * background, faint diagonal stripes, an offset shadow, and then the sheet warped so its four
     * corners hit targetQuad. The output is always 900×1272, whatever the size of sheet. The
     * caller owns both bitmaps and recycles them.
     */
    private fun renderAngledDeskCapture(sheet: Bitmap, targetQuad: NormalizedQuad): Bitmap {
        val canvasW = 900
        val canvasH = 1272
        val out = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.shader = LinearGradient(
            0f, 0f, canvasW.toFloat(), canvasH.toFloat(),
            intArrayOf(
                Color.rgb(20, 27, 33),
                Color.rgb(30, 39, 46),
                Color.rgb(16, 22, 27),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        // The gradient runs along the canvas diagonal from (0,0) to (900,1272). With null
        // positions the three colours are spread evenly, and CLAMP holds the end colours beyond
        // that line.
        canvas.drawRect(0f, 0f, canvasW.toFloat(), canvasH.toFloat(), bgPaint)

        val gridPaint = Paint().apply {
            color = Color.argb(14, 255, 255, 255)
            strokeWidth = 2f
        }
        // Each stripe drops 12 px across the full width, and stripes start every 28 px. gy takes
        // the values 0, 28, … 1260, which gives 46 stripes.
        var gy = 0
        while (gy < canvasH) {
            canvas.drawLine(0f, gy.toFloat(), canvasW.toFloat(), (gy + 12).toFloat(), gridPaint)
            gy += 28
        }

        // Scales the normalized corners to canvas pixels. For example, trX 0.86 × 900 = 774 and
        // trY 0.115 × 1272 = 146.28.
        val tlx = targetQuad.tlX * canvasW
        val tly = targetQuad.tlY * canvasH
        val trx = targetQuad.trX * canvasW
        val try_ = targetQuad.trY * canvasH
        val brx = targetQuad.brX * canvasW
        val bry = targetQuad.brY * canvasH
        val blx = targetQuad.blX * canvasW
        val bly = targetQuad.blY * canvasH

        // The shadow is the same quad shifted 10 px right and 14 px down. It is drawn before the
        // sheet, so the sheet covers most of it and only a strip along the right and bottom edges
        // stays visible.
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 0, 0, 0)
        }
        val shadowPath = Path().apply {
            moveTo(tlx + 10f, tly + 14f)
            lineTo(trx + 10f, try_ + 14f)
            lineTo(brx + 10f, bry + 14f)
            lineTo(blx + 10f, bly + 14f)
            close()
        }
        canvas.drawPath(shadowPath, shadowPaint)

        // Map the flat sheet's corners onto the quad to fake a perspective desk photo.
        val srcPts = floatArrayOf(
            0f, 0f,
            sheet.width.toFloat(), 0f,
            sheet.width.toFloat(), sheet.height.toFloat(),
            0f, sheet.height.toFloat(),
        )
        // Corner order must match srcPts (top-left, top-right, bottom-right, bottom-left).
        // Swapping entries would mirror or fold the warped sheet.
        val dstPts = floatArrayOf(
            tlx, tly,
            trx, try_,
            brx, bry,
            blx, bly,
        )
        val matrix = Matrix()
        // With four point pairs, setPolyToPoly solves a full perspective transform, not just an
        // affine one, so opposite edges of the sheet can converge as they do in deskQuad.
        matrix.setPolyToPoly(srcPts, 0, dstPts, 0, 4)

        // FILTER_BITMAP_FLAG makes the warped sheet sample with filtering instead of
        // nearest-neighbour pixels when it is scaled down onto the smaller quad.
        val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(sheet, matrix, bmpPaint)
        return out
    }

    /**
     * Draws a one-page technical report with a title, a summary, a highlighted callout, a four-row
     * table, bullet points and two signature lines. Layout is driven by a running y baseline, and
     * a few Paint objects are mutated and reused along the way, so the order of statements decides
     * the font sizes and colours that later text gets.
     */
    private fun renderTechReportSheet(isEn: Boolean): Bitmap {
        val w = 900
        val h = 1272
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(252, 253, 254))

        val rule = Paint().apply {
            color = Color.rgb(214, 226, 232)
            strokeWidth = 2f
        }

        canvas.drawRect(0f, 0f, w.toFloat(), 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
        })

        val eyebrow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 18f
            typeface = Typeface.MONOSPACE
        }
        canvas.drawText(
            if (isEn) "TECHNICAL REPORT · REV 4.2" else "INFORME TÉCNICO · REV 4.2",
            64f, 88f, eyebrow,
        )

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(18, 28, 36)
            textSize = 36f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText(
            if (isEn) "On-Device Document Vision" else "Arquitectura de Visión",
            64f, 140f, title,
        )
        canvas.drawText(
            if (isEn) "& Rust PDF Pipeline" else "Documental y Motor Rust",
            64f, 184f, title,
        )

        val meta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(62, 76, 89)
            textSize = 17f
        }
        canvas.drawText(
            if (isEn) "Date: Dec 8, 2026    Ref: PS-2026-089    Page 1 of 3"
            else "Fecha: 8 dic 2026    Ref: PS-2026-089    Página 1 de 3",
            64f, 234f, meta,
        )

        canvas.drawLine(64f, 256f, 836f, 256f, rule)

        val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(18, 28, 36)
            textSize = 24f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(62, 76, 89)
            textSize = 20f
        }

        // Trace of y: the heading is at 306, the summary lines at 348, 378 and 408, and y ends at
        // 438 before the callout.
        var y = 306f
        canvas.drawText(if (isEn) "1. Executive Summary" else "1. Resumen Ejecutivo", 64f, y, headingPaint)
        y += 42f
        val lines = if (isEn) listOf(
            "This report documents real-time boundary detection, bilinear",
            "perspective rectification, and streaming PDF 1.4 generation",
            "running 100% locally on Android ARM64 without cloud upload.",
        ) else listOf(
            "Este informe detalla la detección de bordes en tiempo real,",
            "corrección proyectiva bilineal y exportación PDF 1.4 directa",
            "ejecutada 100 % en local sobre Android ARM64 sin nube.",
        )
        for (ln in lines) {
            canvas.drawText(ln, 64f, y, bodyPaint)
            y += 30f
        }

        // The callout box spans y = 444 to 548. Fill is drawn before stroke, so the border stays
        // on top.
        y += 6f
        val calloutFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(236, 250, 253)
        }
        val calloutStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        val calloutRect = RectF(64f, y, 836f, y + 104f)
        canvas.drawRoundRect(calloutRect, 12f, 12f, calloutFill)
        canvas.drawRoundRect(calloutRect, 12f, 12f, calloutStroke)
        // headingPaint is switched to the smaller teal style here. It is restored to 24f and dark
        // before each later heading, because otherwise those headings would inherit the callout
        // style.
        headingPaint.textSize = 20f
        headingPaint.color = Color.rgb(0, 102, 124)
        canvas.drawText(
            if (isEn) "Local-First Privacy Guarantee" else "Garantía de Privacidad Local-First",
            88f, y + 40f, headingPaint,
        )
        // bodyPaint stays at 18f from here on, so the table cells and bullets below are drawn at
        // 18f, not 20f. It is only changed again to 16f for the signature labels.
        bodyPaint.textSize = 18f
        canvas.drawText(
            if (isEn) "Zero network permissions. All scans stay encrypted on device."
            else "Cero permisos de red. Cada captura permanece en tu teléfono.",
            88f, y + 74f, bodyPaint,
        )

        // After this jump the section 2 heading sits at 610, and the table top (tableTop) ends up at
        // 636.
        y += 166f
        headingPaint.color = Color.rgb(18, 28, 36)
        headingPaint.textSize = 24f
        canvas.drawText(if (isEn) "2. Pipeline Benchmarks" else "2. Parámetros del Motor", 64f, y, headingPaint)
        y += 26f

        // The header band covers 636–686. Each data row is 54 px tall with its text baseline 34 px
        // below the row top. Columns are fixed x positions, so longer cell strings would run into
        // the next column.
        val tableTop = y
        val rowH = 54f
        val col1 = 64f
        val col2 = 330f
        val col3 = 560f
        val col4 = 715f

        val headBg = Paint().apply { color = Color.rgb(15, 36, 46) }
        canvas.drawRect(64f, tableTop, 836f, tableTop + 50f, headBg)
        val headText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 18f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText(if (isEn) "Stage" else "Etapa", col1 + 20f, tableTop + 32f, headText)
        canvas.drawText(if (isEn) "Native Core" else "Núcleo", col2, tableTop + 32f, headText)
        canvas.drawText(if (isEn) "Latency" else "Latencia", col3, tableTop + 32f, headText)
        canvas.drawText(if (isEn) "Status" else "Estado", col4, tableTop + 32f, headText)

        val rows = if (isEn) arrayOf(
            arrayOf("Edge Detection", "Rust Y-Plane", "< 18 ms", "Active"),
            arrayOf("Homography Warp", "Bilinear ARM64", "42 ms", "Active"),
            arrayOf("Magic Color", "Integral Image", "35 ms", "Active"),
            arrayOf("PDF 1.4 Stream", "64 KB Buffer", "68 ms", "Active"),
        ) else arrayOf(
            arrayOf("Detección bordes", "Rust Plano Y", "< 18 ms", "Activo"),
            arrayOf("Homografía", "Bilineal ARM64", "42 ms", "Activo"),
            arrayOf("Color mágico", "Imagen integral", "35 ms", "Activo"),
            arrayOf("PDF 1.4 Stream", "Búfer 64 KB", "68 ms", "Activo"),
        )
        val rowAlt = Paint().apply { color = Color.rgb(244, 248, 250) }
        val accentCell = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 18f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // Rows start under the header at 686 and end at 902. Only odd indices (the second and
        // fourth rows) get the shaded background, and every row gets a bottom rule.
        var ry = tableTop + 50f
        for ((i, cells) in rows.withIndex()) {
            if (i % 2 == 1) {
                canvas.drawRect(64f, ry, 836f, ry + rowH, rowAlt)
            }
            canvas.drawLine(64f, ry + rowH, 836f, ry + rowH, rule)
            canvas.drawText(cells[0], col1 + 20f, ry + 34f, bodyPaint)
            canvas.drawText(cells[1], col2, ry + 34f, bodyPaint)
            canvas.drawText(cells[2], col3, ry + 34f, bodyPaint)
            canvas.drawText(cells[3], col4, ry + 34f, accentCell)
            ry += rowH
        }

        // The section 3 heading lands at 964, and the bullets at 1006, 1038 and 1070.
        y = ry + 62f
        headingPaint.textSize = 24f
        headingPaint.color = Color.rgb(18, 28, 36)
        canvas.drawText(if (isEn) "3. Verification & Sign-off" else "3. Verificación y Aprobación", 64f, y, headingPaint)
        y += 42f
        val bullet = if (isEn) listOf(
            "• 16 KB ELF page alignment verified for Android 15+",
            "• Direct multi-page PDF 1.4 and DOCX export",
            "• Non-destructive raw capture archive preserved",
        ) else listOf(
            "• Alineación ELF de 16 KB verificada para Android 15+",
            "• Exportación directa a PDF 1.4 y DOCX",
            "• Archivo de captura original no destructivo",
        )
        for (ln in bullet) {
            canvas.drawText(ln, 64f, y, bodyPaint)
            y += 32f
        }

        // The signature block is anchored to the bottom margin (1272 − 102 = 1170) rather than to
        // y, so it does not move when the content above changes length. The two rules are
        // separated by a gap between x 360 and 520.
        y = h - 102f
        canvas.drawLine(64f, y, 360f, y, rule)
        canvas.drawLine(520f, y, 836f, y, rule)
        bodyPaint.textSize = 16f
        canvas.drawText(if (isEn) "Engineering Lead" else "Dirección de Ingeniería", 64f, y + 28f, bodyPaint)
        canvas.drawText(if (isEn) "Quality Assurance" else "Control de Calidad", 520f, y + 28f, bodyPaint)

        return bmp
    }

    /**
     * Draws an invoice with a dark header band (0–210), a billing block, three line items and a
     * rounded totals box. As in the report, a running y sets every vertical position. The amounts
     * are fixed strings and are not computed from the items.
     */
    private fun renderInvoiceSheet(isEn: Boolean): Bitmap {
        val w = 900
        val h = 1272
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val headerBg = Paint().apply { color = Color.rgb(12, 34, 44) }
        canvas.drawRect(0f, 0f, w.toFloat(), 210f, headerBg)

        val headerTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 44f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val headerInvoice = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(103, 232, 249)
            textSize = 20f
            typeface = Typeface.MONOSPACE
        }
        val headerSub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(200, 220, 228)
            textSize = 19f
        }

        canvas.drawText(if (isEn) "INVOICE" else "FACTURA", 64f, 96f, headerTitle)
        canvas.drawText(if (isEn) "NO. INV-2026-0418 · PAID" else "N.º FAC-2026-0418 · PAGADA", 64f, 134f, headerInvoice)
        canvas.drawText("Meridian Engineering Studio", 560f, 92f, headerSub)
        canvas.drawText("Lima · Madrid · Remote", 560f, 124f, headerSub)

        // Trace of y: "BILL TO" is at 272, the client name at 308, the address at 340, and the
        // first rule at 410.
        var y = 272f
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 32, 40)
            textSize = 22f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(65, 80, 92)
            textSize = 20f
        }
        val rule = Paint().apply {
            color = Color.rgb(220, 230, 235)
            strokeWidth = 2f
        }

        canvas.drawText(if (isEn) "BILL TO" else "FACTURADO A", 64f, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 20f
            typeface = Typeface.MONOSPACE
        })
        y += 36f
        canvas.drawText(if (isEn) "North Bridge Architecture LLC" else "Estudio Estructural Norte S.L.", 64f, y, label)
        y += 32f
        canvas.drawText(if (isEn) "Suite 402 · Structural Division" else "Av. Ingeniería 420 · División Puentes", 64f, y, valuePaint)
        y += 70f

        val items = if (isEn) listOf(
            Triple("PDF/A Archival Digitization", "12", "$540.00"),
            Triple("Offline Security & Local Audit", "1", "$380.00"),
            Triple("Quarterly Rust Core Support", "1", "$240.00"),
        ) else listOf(
            Triple("Digitalización documental PDF/A", "12", "540,00 €"),
            Triple("Auditoría de seguridad local", "1", "380,00 €"),
            Triple("Soporte técnico motor Rust", "1", "240,00 €"),
        )
        canvas.drawLine(64f, y, 836f, y, rule)
        y += 62f
        // Each item's text sits 62 px below the previous rule, and its own rule is drawn 32 px
        // under the text. That gives item baselines at 472, 558 and 644, with y at 730 after the
        // loop.
        for ((desc, qty, amt) in items) {
            canvas.drawText(desc, 64f, y, label)
            canvas.drawText("×$qty", 600f, y, valuePaint)
            canvas.drawText(amt, 710f, y, label)
            y += 32f
            canvas.drawLine(64f, y, 836f, y, rule)
            y += 54f
        }

        // With y = 790, the box spans 770–940, the subtotal baseline is at 822, and the total is
        // at 902.
        y += 60f
        val totalBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(236, 250, 253) }
        canvas.drawRoundRect(RectF(470f, y - 20f, 836f, y + 150f), 14f, 14f, totalBg)
        canvas.drawText(if (isEn) "Subtotal" else "Base imponible", 500f, y + 32f, valuePaint)
        canvas.drawText(if (isEn) "$1,160.00" else "1.160,00 €", 700f, y + 32f, valuePaint)
        canvas.drawText("TOTAL", 500f, y + 112f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 28f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        })
        canvas.drawText(if (isEn) "$1,368.80" else "1.403,60 €", 675f, y + 112f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 28f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        })

        return bmp
    }

    /**
     * Draws a contract page with a header, a title, three clause headings each followed by grey
     * bars that stand for text, and a footer line. The clause headings reuse the title Paint after
     * shrinking it, so the title must already be drawn before the loop.
     */
    private fun renderContractSheet(isEn: Boolean): Bitmap {
        val w = 900
        val h = 1272
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(18, 28, 36)
            textSize = 32f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 18f
            typeface = Typeface.MONOSPACE
        }
        val paraLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(65, 78, 90)
            textSize = 20f
        }
        val lightRule = Paint().apply {
            color = Color.rgb(218, 228, 234)
        }

        var y = 96f
        canvas.drawText(if (isEn) "LEGAL AGREEMENT · EXP. 2026-CL-104" else "ACUERDO LEGAL · EXP. 2026-CL-104", 72f, y, sub)
        y += 54f
        canvas.drawText(if (isEn) "Mutual Confidentiality Agreement" else "Acuerdo de Confidencialidad", 72f, y, title)
        y += 90f

        val clauses = if (isEn) listOf(
            "FIRST CLAUSE — PURPOSE",
            "SECOND CLAUSE — DATA PROTECTION",
            "THIRD CLAUSE — TERM & VALIDITY",
        ) else listOf(
            "CLÁUSULA PRIMERA — OBJETO",
            "CLÁUSULA SEGUNDA — PROTECCIÓN DE DATOS",
            "CLÁUSULA TERCERA — VIGENCIA",
        )
        // Clauses start at 240, 500 and 760. Each 260 px step leaves room for the five bars
        // beneath a heading.
        for (clause in clauses) {
            title.textSize = 21f
            canvas.drawText(clause, 72f, y, title)
            // Placeholder text lines; the last one is shorter.
            repeat(5) { li ->
                val lineW = if (li == 4) 510f else 756f
                // Bar li runs from y + 26 + 32·li to 16 px lower. Full bars end at x 828 and the
                // last one ends at x 582.
                canvas.drawRoundRect(RectF(72f, y + 26f + li * 32f, 72f + lineW, y + 42f + li * 32f), 4f, 4f, lightRule)
            }
            y += 260f
        }

        // The footer is anchored to the page bottom at 1272 − 112 = 1160, not to y.
        canvas.drawText(if (isEn) "Signed digitally offline · Verified" else "Firmado en local · Verificado", 72f, h - 112f, paraLine)
        return bmp
    }

    /**
     * Draws a checklist page with a title and four ticked items. It is the only sheet written
     * without an angled capture, which is why the pages that use it carry NormalizedQuad.FULL.
     */
    private fun renderHandoverSheet(isEn: Boolean): Bitmap {
        val w = 900
        val h = 1272
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 28, 34)
            textSize = 34f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText(if (isEn) "SITE HANDOVER CHECKLIST" else "ACTA DE ENTREGA DE OBRA", 72f, 118f, title)

        val items = if (isEn) listOf(
            "Foundation & reinforcement verified",
            "Concrete strength tests attached",
            "Bridge deck drainage approved",
            "Final structural drawings archived",
        ) else listOf(
            "Cimentación y acero verificado",
            "Ensayos de resistencia adjuntos",
            "Drenaje de tablero aprobado",
            "Planos estructurales archivados",
        )
        var y = 240f
        val chk = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 131, 158)
            textSize = 24f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(60, 74, 86)
            textSize = 22f
        }
        // The tick is drawn at x 72 and the text at x 116, with baselines at 240, 350, 460 and
        // 570, each 110 px apart.
        for (item in items) {
            canvas.drawText("✓", 72f, y, chk)
            canvas.drawText(item, 116f, y, txt)
            y += 110f
        }
        return bmp
    }
}
