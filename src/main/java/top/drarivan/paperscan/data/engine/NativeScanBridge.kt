/*
 * Wraps the paperscan_core native library for document-edge detection, perspective warping, scan
 * filters and small helpers for compression settings, filenames, sizes and search scores. Each
 * public method first checks whether the library loaded and otherwise falls back to a plain Kotlin
 * result, so callers always get a value. Bitmap work moves pixels through direct ByteBuffers or
 * IntArrays, lets native code process them, and then copies them back into a new or copied Bitmap.
 */
package top.drarivan.paperscan.data.engine

import android.graphics.Bitmap
import java.nio.ByteBuffer
import kotlin.math.max
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter

object NativeScanBridge {
    /**
     * The load is attempted once when the object initializes, and any failure is caught, so a
     * missing library turns every wrapper into its fallback path instead of crashing.
     */
    private val nativeLoaded: Boolean = runCatching { System.loadLibrary("paperscan_core") }.isSuccess

    fun isNativeLoaded(): Boolean = nativeLoaded

    fun detectQuadFromY(
        yBuffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int,
    ): NormalizedQuad {
        // Both a missing library and a heap buffer return NormalizedQuad.DEFAULT without calling
        // native code.
        if (!nativeLoaded || !yBuffer.isDirect) return NormalizedQuad.DEFAULT
        val data = nativeDetectDocumentQuadY(yBuffer, width, height, rowStride, pixelStride, rotationDegrees)
        return NormalizedQuad.fromFloatArray(data)
    }

    fun detectQuadFromBitmap(bitmap: Bitmap): NormalizedQuad {
        if (!nativeLoaded || bitmap.width < 32 || bitmap.height < 32) return NormalizedQuad.DEFAULT

        val maxEdge = 480f
        // Large images are shrunk so the longer edge is at most 480 px. For example, 1920x1080
        // gives a scale of 0.25, which becomes 480x270. Scales of 0.99 or more reuse the original
        // bitmap, and each scaled edge is kept at 32 px or more.
        val scale = minOf(1f, maxEdge / max(bitmap.width, bitmap.height))
        val scaled = if (scale < 0.99f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(32),
                (bitmap.height * scale).toInt().coerceAtLeast(32),
                true,
            )
        } else {
            bitmap
        }

        val argb = IntArray(scaled.width * scaled.height)
        scaled.getPixels(argb, 0, scaled.width, 0, 0, scaled.width, scaled.height)
        val data = nativeDetectDocumentQuadArgb(argb, scaled.width, scaled.height)
        val quad = NormalizedQuad.fromFloatArray(data)
        // Only the temporary scaled copy is recycled, after its pixels have been read, and the
        // caller's bitmap is never recycled.
        if (scaled != bitmap) scaled.recycle()
        return quad
    }

    fun warpAndFilter(
        source: Bitmap,
        quad: NormalizedQuad,
        filter: ScanFilter,
        maxEdge: Int = 2048,
    ): Bitmap {
        if (!nativeLoaded) {
            return source.copy(Bitmap.Config.ARGB_8888, false)
        }

        // The RGBA buffer copy assumes 4 bytes per pixel, so other configs are converted first,
        // and that temporary copy is recycled on every exit path.
        val srcBitmap = if (source.config == Bitmap.Config.ARGB_8888) {
            source
        } else {
            source.copy(Bitmap.Config.ARGB_8888, false)
        }

        val quadPx = quad.toPixelDoubles(srcBitmap.width, srcBitmap.height)
        val size = nativeComputeWarpSize(quadPx, maxEdge)
        // Missing size entries fall back to the source dimensions, and both edges are clamped to
        // 64..maxEdge. For example, a 4000 px source with no returned width gives a width of 2048.
        val dstWidth = size.getOrElse(0) { srcBitmap.width }.coerceIn(64, maxEdge)
        val dstHeight = size.getOrElse(1) { srcBitmap.height }.coerceIn(64, maxEdge)

        val srcBuffer = ByteBuffer.allocateDirect(srcBitmap.width * srcBitmap.height * 4)
        srcBitmap.copyPixelsToBuffer(srcBuffer)
        // copyPixelsToBuffer advances the buffer position, so it is reset to the start before the
        // buffer is handed over.
        srcBuffer.rewind()

        val dstBuffer = ByteBuffer.allocateDirect(dstWidth * dstHeight * 4)
        val ok = nativePerspectiveWarpRgbaBuffer(
            srcBuffer,
            srcBitmap.width,
            srcBitmap.height,
            quadPx,
            dstBuffer,
            dstWidth,
            dstHeight,
        )

        // On a failed warp the result is an unwarped, immutable ARGB copy of the source, and no
        // filter is applied.
        if (!ok) {
            if (srcBitmap != source) srcBitmap.recycle()
            return source.copy(Bitmap.Config.ARGB_8888, false)
        }

        // The filter's Boolean result is ignored here, so if the filter fails the warped but
        // unfiltered pixels are still returned.
        if (filter != ScanFilter.ORIGINAL) {
            nativeApplyScanFilterRgbaBuffer(dstBuffer, dstWidth, dstHeight, filter.nativeCode)
        }
        // copyPixelsFromBuffer reads from the current position, so the buffer must start at zero.
        dstBuffer.rewind()

        val output = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
        output.copyPixelsFromBuffer(dstBuffer)
        if (srcBitmap != source) srcBitmap.recycle()
        return output
    }

    /** Applies [filter] to a mutable ARGB copy of [source], without perspective warp. */
    fun applyFilterCopy(source: Bitmap, filter: ScanFilter): Bitmap {
        val copy = source.copy(Bitmap.Config.ARGB_8888, true)
        // The fallback still returns a mutable copy, so callers may edit the result in either
        // case.
        if (!nativeLoaded || filter == ScanFilter.ORIGINAL) return copy
        val buffer = ByteBuffer.allocateDirect(copy.width * copy.height * 4)
        copy.copyPixelsToBuffer(buffer)
        buffer.rewind()
        // Filtered pixels are written back only when the native filter reports success, and
        // otherwise the copy is left unfiltered.
        if (nativeApplyScanFilterRgbaBuffer(buffer, copy.width, copy.height, filter.nativeCode)) {
            buffer.rewind()
            copy.copyPixelsFromBuffer(buffer)
        }
        return copy
    }

    fun compressionParams(quality: PdfQuality): Pair<Int, Int> {
        if (!nativeLoaded) {
            return when (quality) {
                PdfQuality.COMPACT -> 1240 to 60
                PdfQuality.BALANCED -> 1654 to 78
                PdfQuality.HIGH -> 2480 to 90
            }
        }
        val params = nativeComputeCompressionParams(quality.nativeLevel)
        // Missing entries default to the same pair as the BALANCED fallback.
        return params.getOrElse(0) { 1654 } to params.getOrElse(1) { 78 }
    }

    fun sanitizeFilename(raw: String): String {
        if (!nativeLoaded) {
            // Any character other than ASCII letters, digits, dot, underscore, space or hyphen
            // becomes an underscore, so "a/b:c" gives "a_b_c". An empty result after trimming
            // becomes "PaperScan", while the native result is returned unchanged.
            return raw.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifEmpty { "PaperScan" }
        }
        return String(nativeSanitizeFilename(raw.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
    }

    fun formatSize(bytes: Long): String {
        if (!nativeLoaded) {
            return when {
                // Thresholds are binary, so 1,572,864 bytes gives "1.5 MB" and 2,048 gives "2 KB".
                // The default locale formats the decimal.
                bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
                bytes >= 1_024 -> "%.0f KB".format(bytes / 1_024.0)
                else -> "$bytes B"
            }
        }
        return String(nativeFormatFileSize(bytes), Charsets.UTF_8)
    }

    fun fuzzyScore(query: String, candidate: String): Int {
        // A blank query gives every candidate 1000. Without the library, a case-insensitive
        // substring match scores 800 and anything else scores 0.
        if (query.isBlank()) return 1000
        if (!nativeLoaded) {
            return if (candidate.contains(query, ignoreCase = true)) 800 else 0
        }
        return nativeFuzzySearchScore(query.toByteArray(Charsets.UTF_8), candidate.toByteArray(Charsets.UTF_8))
    }

    /**
     * Calling any external function when loading failed throws UnsatisfiedLinkError, which is why
     * every wrapper checks nativeLoaded first.
     */
    @JvmStatic external fun nativeDetectDocumentQuadY(
        yBuffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int,
    ): FloatArray

    @JvmStatic external fun nativeDetectDocumentQuadArgb(
        argb: IntArray,
        width: Int,
        height: Int,
    ): FloatArray

    @JvmStatic external fun nativePerspectiveWarpArgb(
        srcArgb: IntArray,
        srcW: Int,
        srcH: Int,
        quadPx: DoubleArray,
        dstW: Int,
        dstH: Int,
    ): IntArray

    @JvmStatic external fun nativePerspectiveWarpRgbaBuffer(
        srcRgba: ByteBuffer,
        srcW: Int,
        srcH: Int,
        quadPx: DoubleArray,
        dstRgba: ByteBuffer,
        dstW: Int,
        dstH: Int,
    ): Boolean

    @JvmStatic external fun nativeComputeWarpSize(quadPx: DoubleArray, maxEdge: Int): IntArray

    @JvmStatic external fun nativeApplyScanFilterArgb(
        argb: IntArray,
        width: Int,
        height: Int,
        filterMode: Int,
    ): Boolean

    @JvmStatic external fun nativeApplyScanFilterRgbaBuffer(
        rgba: ByteBuffer,
        width: Int,
        height: Int,
        filterMode: Int,
    ): Boolean

    @JvmStatic external fun nativeComputeCompressionParams(qualityLevel: Int): IntArray

    @JvmStatic external fun nativeWritePdfFromJpegFiles(
        outputPathUtf8: ByteArray,
        titleUtf8: ByteArray,
        jpegPathsUtf8: Array<ByteArray>,
        ptWidths: IntArray,
        ptHeights: IntArray,
        pxWidths: IntArray,
        pxHeights: IntArray,
        grayscaleFlags: ByteArray,
    ): Long

    @JvmStatic external fun nativeWriteDocxFromJpegFiles(
        outputPathUtf8: ByteArray,
        titleUtf8: ByteArray,
        jpegPathsUtf8: Array<ByteArray>,
        ptWidths: IntArray,
        ptHeights: IntArray,
    ): Long

    @JvmStatic external fun nativeInspectPdf(pathUtf8: ByteArray): LongArray

    /**
     * Text crosses the native boundary as UTF-8 byte arrays in both directions, and the wrappers
     * decode the results with UTF-8.
     */
    @JvmStatic external fun nativeSanitizeFilename(rawUtf8: ByteArray): ByteArray

    @JvmStatic external fun nativeFormatFileSize(bytes: Long): ByteArray

    @JvmStatic external fun nativeFuzzySearchScore(
        queryUtf8: ByteArray,
        candidateUtf8: ByteArray,
    ): Int
}
