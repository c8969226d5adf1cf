/*
 * The native engine through NativeScanBridge: sheet detection on photos and camera Y planes, the
 * warp's size, each filter, and the text helpers.
 */
package top.drarivan.paperscan.data.engine

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drarivan.paperscan.data.demo.PaperScanDemoScenario
import top.drarivan.paperscan.data.repository.DocumentRepositoryTest.Companion.deskPhoto
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter

@RunWith(RobolectricTestRunner::class)
class NativeScanBridgeTest {

    /**
     * Compares the four corners one by one on both axes, with a default tolerance of 0.03 in
     * normalized units.
     */
    private fun assertNear(expected: NormalizedQuad, actual: NormalizedQuad, tolerance: Float = 0.03f) {
        for (i in 0..3) {
            assertTrue("corner $i: $actual", abs(expected.cornerX(i) - actual.cornerX(i)) < tolerance)
            assertTrue("corner $i: $actual", abs(expected.cornerY(i) - actual.cornerY(i)) < tolerance)
        }
    }

    @Test
    fun detectsTheDemoSheetsOnTheirDesk() {
        // The remaining checks call the native code directly, so the library must have loaded
        // under Robolectric.
        assertTrue(NativeScanBridge.isNativeLoaded())
        val docs = PaperScanDemoScenario.buildDemoDocuments(RuntimeEnvironment.getApplication(), isEn = true)
        val page = docs[0].pages[0]
        // The raw demo photo is decoded with its size bounded by 2200.
        val photo = SafeImageDecoder.decodeFileBounded(page.rawPath, 2200, false)!!
        // The detected corners must land within 0.03 of the quad the demo page stores for itself.
        val quad = NativeScanBridge.detectQuadFromBitmap(photo)
        assertNear(page.quad, quad)
        assertTrue(quad.confidence >= 0.25f)

        val flat = NativeScanBridge.warpAndFilter(photo, quad, ScanFilter.ORIGINAL)
        // The flattened page's height over width must be within 0.06 of 1272/900, about 1.41.
        assertEquals(1272f / 900f, flat.height.toFloat() / flat.width, 0.06f)
        // Eight pixels below the top edge, in the middle of the page, must be bright, so the warp
        // has cropped away the dark desk.
        assertTrue(Color.red(flat.getPixel(flat.width / 2, 8)) > 200)
    }

    @Test
    fun emptyOrFlatImagesHaveNoConfidentSheet() {
        val blank = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // A flat gray image scores below 0.05, and a flat white one below the 0.25 threshold the
        // demo sheet reaches.
        assertTrue(NativeScanBridge.detectQuadFromBitmap(blank).confidence < 0.05f)
        val white = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertTrue(NativeScanBridge.detectQuadFromBitmap(white).confidence < 0.25f)
    }

    @Test
    fun yPlaneCornersFollowTheFrameRotation() {
        // A landscape sensor frame; the sheet sits in its left part.
        val quad = NormalizedQuad(0.1f, 0.15f, 0.55f, 0.1f, 0.6f, 0.85f, 0.12f, 0.9f)
        val frame = deskPhoto(640, 480, quad)
        val y = ByteBuffer.allocateDirect(640 * 480)
        // Builds a packed, row-major luminance plane from the green channel, one byte per pixel
        // with 640 bytes per row, which is the layout the following calls describe.
        for (row in 0 until 480) for (col in 0 until 640) y.put(Color.green(frame.getPixel(col, row)).toByte())
        y.rewind()
        assertNear(quad, NativeScanBridge.detectQuadFromY(y, 640, 480, 640, 1, 0))
        // Turned clockwise by 90: a sensor point (x, y) shows at (1 - y, x).
        val upright = NativeScanBridge.detectQuadFromY(y, 640, 480, 640, 1, 90)
        // Worked through the rule: the old bottom-left (0.12, 0.9) maps to (0.1, 0.12) and becomes
        // the new top-left, and the old top-left (0.1, 0.15) maps to (0.85, 0.1) and becomes the
        // new top-right, so the corners are reordered as well as moved.
        assertNear(NormalizedQuad(0.1f, 0.12f, 0.85f, 0.1f, 0.9f, 0.55f, 0.15f, 0.6f), upright)
        // A ten-byte heap buffer, far smaller than a 640 by 480 frame, yields the default quad.
        assertNear(NormalizedQuad.DEFAULT, NativeScanBridge.detectQuadFromY(ByteBuffer.allocate(10), 640, 480, 640, 1, 0))
    }

    @Test
    fun eachFilterChangesThePageAsDescribed() {
        val photo = deskPhoto()
        // Using the full quad keeps the whole photo, so the fractions used to place points in
        // deskPhoto still find the same features.
        val base = NativeScanBridge.warpAndFilter(photo, NormalizedQuad.FULL, ScanFilter.ORIGINAL)
        val gray = NativeScanBridge.applyFilterCopy(base, ScanFilter.GRAYSCALE)
        val bw = NativeScanBridge.applyFilterCopy(base, ScanFilter.BLACK_WHITE)
        val magic = NativeScanBridge.applyFilterCopy(base, ScanFilter.MAGIC_COLOR)
        // At 0.8 of the height the point lies on the sheet below the last ink line, which is drawn
        // at 0.67.
        val paper = base.width / 2 to (base.height * 0.8f).toInt()
        // At 0.25 of the height the point lies on the first ink line, which spans from 0.25 to 0.7
        // of the width.
        val text = base.width / 2 to (base.height * 0.25f).toInt()
        for (x in 0 until base.width step 7) for (yy in 0 until base.height step 7) {
            val g = gray.getPixel(x, yy)
            assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g))
            // Masks off the alpha channel so only the color is compared.
            val b = bw.getPixel(x, yy) and 0xFFFFFF
            assertTrue(b == 0 || b == 0xFFFFFF)
        }
        assertEquals(Color.WHITE, bw.getPixel(paper.first, paper.second))
        assertEquals(Color.BLACK, bw.getPixel(text.first, text.second))
        val whitened = magic.getPixel(paper.first, paper.second)
        assertTrue(Color.red(whitened) > Color.red(base.getPixel(paper.first, paper.second)))
        assertTrue(Color.blue(whitened) > 245)
        assertTrue(Color.red(magic.getPixel(text.first, text.second)) < 60)
        assertEquals(base.getPixel(3, 3), NativeScanBridge.applyFilterCopy(base, ScanFilter.ORIGINAL).getPixel(3, 3))
        // The raw-buffer entry point reports failure through its Boolean result; filter code 9 on
        // a 2 by 2 buffer gives false.
        assertTrue(!NativeScanBridge.nativeApplyScanFilterRgbaBuffer(ByteBuffer.allocateDirect(16), 2, 2, 9))
    }

    @Test
    fun warpSizeAndCompressionTable() {
        // The top edge is 400 long, and the right edge is about 300.7 long (sqrt(20² + 300²)),
        // which comes out as 301 rows.
        assertArrayEquals(intArrayOf(400, 301), NativeScanBridge.nativeComputeWarpSize(doubleArrayOf(0.0, 0.0, 400.0, 0.0, 380.0, 300.0, 10.0, 290.0), 2048))
        // A 4000 by 3000 quad capped at 1000 keeps its 4:3 shape at 1000 by 750.
        assertArrayEquals(intArrayOf(1000, 750), NativeScanBridge.nativeComputeWarpSize(doubleArrayOf(0.0, 0.0, 4000.0, 0.0, 4000.0, 3000.0, 0.0, 3000.0), 1000))
        // Each quality preset maps to a fixed pair, and both numbers rise from COMPACT to HIGH.
        assertEquals(1240 to 60, NativeScanBridge.compressionParams(PdfQuality.COMPACT))
        assertEquals(1654 to 78, NativeScanBridge.compressionParams(PdfQuality.BALANCED))
        assertEquals(2480 to 90, NativeScanBridge.compressionParams(PdfQuality.HIGH))
    }

    @Test
    fun textHelpers() {
        assertEquals("a_b_c", NativeScanBridge.sanitizeFilename("a/b:c"))
        // Surrounding spaces are trimmed, slashes become underscores, and accented letters and
        // inner spaces are kept.
        assertEquals("Año_niño é", NativeScanBridge.sanitizeFilename("  Año/niño é  "))
        // A name that is blank after trimming falls back to "PaperScan".
        assertEquals("PaperScan", NativeScanBridge.sanitizeFilename("   "))
        assertEquals("x_y", NativeScanBridge.sanitizeFilename("x\u0001y"))
        // Sizes use 1024-based units: 1,572,864 is 1.5 × 1024 × 1024.
        assertEquals("1.5 MB", NativeScanBridge.formatSize(1_572_864))
        assertEquals("2 KB", NativeScanBridge.formatSize(2_048))
        assertEquals("512 B", NativeScanBridge.formatSize(512))
        val prefix = NativeScanBridge.fuzzyScore("inv", "Invoice 2026")
        val inside = NativeScanBridge.fuzzyScore("voice", "Invoice 2026")
        val apart = NativeScanBridge.fuzzyScore("ive", "Invoice 2026")
        // A prefix scores above an inner substring, which scores exactly 800, and letters spread
        // across the text score above zero but below 800.
        assertTrue(prefix > inside && inside == 800 && apart in 1 until inside)
        assertEquals(0, NativeScanBridge.fuzzyScore("zzz", "Invoice 2026"))
        // An equal string scores 1000 whatever its case.
        assertEquals(1000, NativeScanBridge.fuzzyScore("INVOICE", "invoice"))
    }
}
