/*
 * Exports a scanned document to PDF or DOCX, copies its pages to the picture gallery, and opens a
 * share chooser. Each export decodes every page image within a size bound from the document's
 * quality setting, rescales it, and writes it as a JPEG into a temporary folder. It then passes
 * the JPEG paths and per-page sizes to a native writer and deletes the temporary folder whether or
 * not the writer succeeds. The finished file is written to the cache's exports folder and can then
 * be handed to shareFile.
 */
package top.drarivan.paperscan.data.export

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import top.drarivan.paperscan.core.PaperScanFileProvider
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.PageSizePreset
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ScannedDocument

object PdfShareManager {

    /**
     * Returns null when the document has no pages, when no page decodes, or when the native writer
     * fails.
     */
    fun buildPdfFile(
        context: Context,
        document: ScannedDocument,
        pageSize: PageSizePreset = PageSizePreset.AUTO_FIT
    ): File? {
        if (document.pages.isEmpty()) return null
        val exportsDir = File(context.cacheDir, "exports").apply { mkdirs() }
        val safeTitle = NativeScanBridge.sanitizeFilename(document.title)
        // The name comes only from the sanitized title, so a second export of a document with the
        // same title overwrites the earlier file.
        val output = File(exportsDir, "$safeTitle.pdf")

        val (maxEdge, jpegQuality) = NativeScanBridge.compressionParams(document.quality)
        // The folder is keyed by document id and emptied first, so JPEGs left from an earlier run
        // cannot be passed to the writer.
        val tmpDir = File(exportsDir, "tmp_${document.id}").apply {
            deleteRecursively()
            mkdirs()
        }

        // These lists run in parallel with one entry per decoded page. They must be appended
        // together because the native call pairs them by index.
        val paths = ArrayList<String>()
        val ptsW = ArrayList<Int>()
        val ptsH = ArrayList<Int>()
        val imgW = ArrayList<Int>()
        val imgH = ArrayList<Int>()
        val grayFlags = ArrayList<Byte>()

        return try {
            document.pages.forEachIndexed { index, page ->
                val bmp = SafeImageDecoder.decodeFileBounded(page.processedPath, maxEdge, false) ?: return@forEachIndexed
                val scaled = scaleToMaxEdge(bmp, maxEdge)
                val tmpFile = File(tmpDir, "p_$index.jpg")
                SafeImageDecoder.writeJpegAtomic(scaled, tmpFile, jpegQuality)

                paths += tmpFile.absolutePath
                imgW += scaled.width
                imgH += scaled.height

                val (wPt, hPt) = computePagePts(scaled.width, scaled.height, pageSize)
                ptsW += wPt
                ptsH += hPt
                // The flag is 1 only for the GRAYSCALE and BLACK_WHITE filters; every other filter
                // gives 0.
                grayFlags += if (page.filter == ScanFilter.GRAYSCALE || page.filter == ScanFilter.BLACK_WHITE) 1.toByte() else 0.toByte()

                // scaleToMaxEdge may return the same bitmap it was given. The identity check stops
                // that bitmap from being recycled twice.
                if (scaled !== bmp) scaled.recycle()
                bmp.recycle()
            }

            // This return still passes through the finally block, so the temporary folder is
            // removed.
            if (paths.isEmpty()) return null

            val written = NativeScanBridge.nativeWritePdfFromJpegFiles(
                output.absolutePath.toByteArray(Charsets.UTF_8),
                document.title.toByteArray(Charsets.UTF_8),
                paths.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray(),
                ptsW.toIntArray(),
                ptsH.toIntArray(),
                imgW.toIntArray(),
                imgH.toIntArray(),
                grayFlags.toByteArray()
            )
            // A positive byte count alone is not enough; the output file must also exist on disk.
            if (written > 0L && output.isFile) output else null
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    /**
     * Build a Word (.docx) document from the pages, re-encoded as JPEGs
     * and handed to nativeWriteDocxFromJpegFiles.
     */
    fun buildDocxFile(
        context: Context,
        document: ScannedDocument,
        pageSize: PageSizePreset = PageSizePreset.AUTO_FIT
    ): File? {
        if (document.pages.isEmpty()) return null
        val exportsDir = File(context.cacheDir, "exports").apply { mkdirs() }
        val safeTitle = NativeScanBridge.sanitizeFilename(document.title)
        val output = File(exportsDir, "$safeTitle.docx")

        val (maxEdge, jpegQuality) = NativeScanBridge.compressionParams(document.quality)
        // The separate tmp_docx_ prefix keeps this export from clearing the PDF export's folder
        // for the same document.
        val tmpDir = File(exportsDir, "tmp_docx_${document.id}").apply {
            deleteRecursively()
            mkdirs()
        }

        val paths = ArrayList<String>()
        val ptsW = ArrayList<Int>()
        val ptsH = ArrayList<Int>()

        return try {
            document.pages.forEachIndexed { index, page ->
                val bmp = SafeImageDecoder.decodeFileBounded(page.processedPath, maxEdge, false) ?: return@forEachIndexed
                val scaled = scaleToMaxEdge(bmp, maxEdge)
                val tmpFile = File(tmpDir, "p_$index.jpg")
                SafeImageDecoder.writeJpegAtomic(scaled, tmpFile, jpegQuality)
                paths += tmpFile.absolutePath
                val (wPt, hPt) = computePagePts(scaled.width, scaled.height, pageSize)
                ptsW += wPt
                ptsH += hPt
                if (scaled !== bmp) scaled.recycle()
                bmp.recycle()
            }
            if (paths.isEmpty()) return null
            val written = NativeScanBridge.nativeWriteDocxFromJpegFiles(
                output.absolutePath.toByteArray(Charsets.UTF_8),
                document.title.toByteArray(Charsets.UTF_8),
                paths.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray(),
                ptsW.toIntArray(),
                ptsH.toIntArray()
            )
            if (written > 0L && output.isFile) output else null
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    /** Copies each processed page file into the pictures gallery; returns the number saved. */
    fun savePagesAsJpegToGallery(context: Context, document: ScannedDocument): Int {
        val safeTitle = NativeScanBridge.sanitizeFilename(document.title)
        var saved = 0
        document.pages.forEachIndexed { idx, page ->
            val src = File(page.processedPath)
            if (!src.isFile) return@forEachIndexed
            val ok = runCatching {
                val filename = "${safeTitle}_p${idx + 1}.jpg"
                // From Android Q onward the file goes through MediaStore into Pictures/PaperScan.
                // Older versions write to the app's own external pictures folder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PaperScan")
                    }
                    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    // If MediaStore returns no URI or no stream, this page counts as not saved.
                    val out = uri?.let { context.contentResolver.openOutputStream(it) } ?: return@runCatching false
                    out.use { dst -> FileInputStream(src).use { it.copyTo(dst) } }
                } else {
                    val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PaperScan")
                    dir.mkdirs()
                    val dst = File(dir, filename)
                    FileInputStream(src).use { inp -> FileOutputStream(dst).use { out -> inp.copyTo(out) } }
                }
                true
            }.getOrDefault(false)
            if (ok) saved++
        }
        return saved
    }

    /**
     * The file must sit in a location the app's FileProvider exposes. The ClipData and the
     * read-grant flag let the app chosen in the chooser open the content URI.
     */
    fun shareFile(context: Context, file: File, mimeType: String, chooserTitle: String) {
        val uri = PaperScanFileProvider.getUriForFile(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Example: a 1000x1414 portrait image gives a ratio of 1.414, so the page is 595 by 841
     * points. A 1414x1000 landscape image gives a ratio of 0.707, so the page is 842 by 595
     * points. A square image takes the portrait branch and becomes 595 by 595. The clamps bound
     * extreme ratios; for example, 100x1000 yields a height of 5950, which is capped at 1200.
     */
    private fun computePagePts(wPx: Int, hPx: Int, preset: PageSizePreset): Pair<Int, Int> {
        if (preset != PageSizePreset.AUTO_FIT) {
            return preset.widthPt to preset.heightPt
        }
        // Clamping the width to at least 1 keeps a zero width from dividing by zero.
        val ar = hPx.toFloat() / wPx.coerceAtLeast(1)
        return if (wPx > hPx) {
            842 to (842f * ar).toInt().coerceIn(280, 1200)
        } else {
            595 to (595f * ar).toInt().coerceIn(320, 1200)
        }
    }

    /**
     * Example: a 4000x3000 bitmap with maxEdge 2000 gives a ratio of 0.5, so the result is
     * 2000x1500. A bitmap already within the limit is returned as the same instance.
     */
    private fun scaleToMaxEdge(src: Bitmap, maxEdge: Int): Bitmap {
        val currentMax = maxOf(src.width, src.height)
        if (currentMax <= maxEdge) return src
        val ratio = maxEdge.toFloat() / currentMax.toFloat()
        val newW = (src.width * ratio).toInt().coerceAtLeast(1)
        val newH = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, newW, newH, true)
    }

    /**
     * Only the image header is read, so no pixels are loaded into memory. If the file cannot be
     * read, the pair holds the -1 values BitmapFactory leaves in outWidth and outHeight.
     */
    fun decodeDimensions(path: String): Pair<Int, Int> {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        return opts.outWidth to opts.outHeight
    }
}
