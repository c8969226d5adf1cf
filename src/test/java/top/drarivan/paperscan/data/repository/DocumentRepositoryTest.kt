/*
 * DocumentRepository through DocumentStorage and the native engine: ingest, reload, and each page
 * edit with its rules (unknown ids, blank titles, out-of-range moves, last-page delete).
 */
package top.drarivan.paperscan.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.data.storage.DocumentStorage
import top.drarivan.paperscan.data.storage.PaperScanPreferences
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PageStroke
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter

@RunWith(RobolectricTestRunner::class)
class DocumentRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The preferences object is shared, so each repository built by newRepository sees the same
     * settings.
     */
    private val prefs = PaperScanPreferences(context)

    /**
     * Each call builds a new storage and repository on the same context, so loadInitial must read
     * back what an earlier instance wrote.
     */
    private fun newRepository() = DocumentRepository(context, DocumentStorage(context), prefs)

    @Test
    fun ingestedDocumentsComeBackFromNewStorage() {
        val repo = newRepository()
        val quad = NormalizedQuad(0.1f, 0.1f, 0.9f, 0.12f, 0.88f, 0.9f, 0.12f, 0.88f, 0.9f)
        // The draft carries a rotation of 90 and the grayscale filter, and both must survive the
        // reload below.
        val first = repo.ingestDrafts(listOf(CapturedPageDraft(deskPhoto(), quad, 90, ScanFilter.GRAYSCALE)), "Scan")!!
        val second = repo.ingestDrafts(listOf(CapturedPageDraft(deskPhoto(), NormalizedQuad.FULL, 0, ScanFilter.ORIGINAL)), "Receipt")!!
        // Passing an existing document's id adds the page to that document instead of creating a
        // new one, giving it two pages.
        val merged = repo.ingestDrafts(listOf(CapturedPageDraft(deskPhoto(), NormalizedQuad.DEFAULT)), "x", first.id)!!
        assertEquals(first.id, merged.id)
        assertEquals(2, merged.pages.size)

        // The reloaded list must match the live one in order and in each document's title, pages,
        // size and quality.
        val reloaded = newRepository().loadInitial()
        assertEquals(repo.getDocuments().map { it.id }, reloaded.map { it.id })
        for ((a, b) in repo.getDocuments().zip(reloaded)) {
            assertEquals(a.title, b.title)
            assertEquals(a.pages, b.pages)
            assertEquals(a.sizeBytes, b.sizeBytes)
            assertEquals(a.quality, b.quality)
        }
        val page = reloaded.first { it.id == first.id }.pages[0]
        assertEquals(quad, page.quad)
        assertEquals(90, page.rotationDegrees)
        assertEquals(ScanFilter.GRAYSCALE, page.filter)
        // The height must be more than half the width, which is checked with the page rotated by
        // 90.
        assertTrue(page.widthPx > 0 && page.heightPx > page.widthPx / 2)
        assertTrue(second.title.startsWith("Receipt "))
    }

    @Test
    fun pageEditsPersistAndFollowTheirRules() {
        val repo = newRepository()
        val doc = repo.ingestDrafts(List(3) { CapturedPageDraft(deskPhoto(), NormalizedQuad.DEFAULT) }, "Doc")!!
        val ids = doc.pages.map { it.id }

        assertEquals(listOf(ids[1], ids[2], ids[0]), repo.movePage(doc.id, 0, 2)!!.pages.map { it.id })
        // Moving to index 9, outside the three pages, leaves the document as it was and returns it
        // unchanged.
        assertEquals(repo.getDocument(doc.id), repo.movePage(doc.id, 0, 9))

        // A blank name returns null and leaves the title, which still begins with "Doc".
        assertNull(repo.renameDocument(doc.id, "   "))
        assertEquals("Doc", repo.getDocument(doc.id)!!.title.substringBefore(' '))
        // The new name is trimmed before it is stored.
        assertEquals("Invoices", repo.renameDocument(doc.id, "  Invoices ")!!.title)

        repo.updateQuality(doc.id, PdfQuality.HIGH)
        val before = File(repo.getDocument(doc.id)!!.pages[0].processedPath).readBytes()
        // After the move the pages are ids[1], ids[2], ids[0], so the filter given with ids[1]
        // lands only on index 0, while the other two pages keep MAGIC_COLOR.
        repo.applyFilterToDocument(doc.id, ScanFilter.BLACK_WHITE, ids[1])
        val filtered = repo.getDocument(doc.id)!!
        assertEquals(listOf(ScanFilter.BLACK_WHITE, ScanFilter.MAGIC_COLOR, ScanFilter.MAGIC_COLOR), filtered.pages.map { it.filter })
        // The page's processed image file is rewritten, not only its recorded filter.
        assertFalse(before.contentEquals(File(filtered.pages[0].processedPath).readBytes()))

        val rotated = repo.updatePageProcessing(doc.id, ids[2], NormalizedQuad.FULL, 90, ScanFilter.ORIGINAL)!!
        val page = rotated.pages.first { it.id == ids[2] }
        assertEquals(90, page.rotationDegrees)
        // A 90 degree turn of the uncropped page makes it wider than it is tall.
        assertTrue(page.heightPx < page.widthPx)
        // An unknown page id returns null.
        assertNull(repo.updatePageProcessing(doc.id, "missing", NormalizedQuad.FULL, 0, ScanFilter.ORIGINAL))

        // A red horizontal stroke across the middle, from 0.1 to 0.9 of the width, 0.05 of the
        // width thick.
        val ink = PageStroke(listOf(0.1f to 0.5f, 0.9f to 0.5f), isEraser = false, colorInt = Color.RED, widthNorm = 0.05f)
        repo.bakeStrokesOntoProcessedPage(doc.id, ids[2], listOf(ink))
        val baked = SafeImageDecoder.decodeFileBounded(page.processedPath, 4000, false)!!
        val mid = baked.getPixel(baked.width / 2, baked.height / 2)
        // The center of the baked file is strongly red, so the ink was drawn into the processed
        // image itself.
        assertTrue(Color.red(mid) > 180 && Color.green(mid) < 90)

        // The pair's first value tells whether the whole document was removed, and the second is
        // the document that is left.
        assertEquals(false to null, repo.deletePage("nope", ids[0]).let { it.first to it.second })
        val (removed, left) = repo.deletePage(doc.id, ids[0])
        assertFalse(removed)
        // doc is the snapshot taken at ingest, so its first page is ids[0], and that page's image
        // file is deleted with it.
        assertFalse(File(doc.pages[0].processedPath).exists())
        assertEquals(2, left!!.pages.size)

        // A fresh repository sees the rename, the quality and the remaining two pages.
        val reloaded = newRepository().loadInitial().single()
        assertEquals("Invoices", reloaded.title)
        assertEquals(PdfQuality.HIGH, reloaded.quality)
        assertEquals(left.pages, reloaded.pages)

        repo.deletePage(doc.id, ids[1])
        // Deleting the last page removes the document too, giving true and no document.
        assertEquals(true to null, repo.deletePage(doc.id, ids[2]))
        assertTrue(newRepository().loadInitial().isEmpty())
    }

    @Test
    fun demoModeNeverWritesTheIndex() {
        val repo = newRepository()
        val demo = repo.loadDemo(isEn = true)
        // The demo library has exactly four documents.
        assertEquals(4, demo.size)
        repo.renameDocument(demo[0].id, "Changed")
        repo.deleteDocument(demo[1].id)
        // Renames and deletes made in demo mode change only memory, so a new repository finds no
        // documents.
        assertTrue(newRepository().loadInitial().isEmpty())
        // The in-memory list does reflect the rename.
        assertNotEquals(demo[0].title, repo.getDocuments()[0].title)
    }

    companion object {
        /** A white sheet with dark lines lying askew on a dark desk. */
        fun deskPhoto(w: Int = 600, h: Int = 800, quad: NormalizedQuad = NormalizedQuad(0.1f, 0.1f, 0.9f, 0.12f, 0.88f, 0.9f, 0.12f, 0.88f)): Bitmap {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // The desk is a dark blue-gray, far darker than the sheet's near white.
            canvas.drawColor(Color.rgb(28, 34, 40))
            // The sheet is the quad's four corners scaled to pixels, traced in the order top-left,
            // top-right, bottom-right, bottom-left.
            val sheet = Path().apply {
                moveTo(quad.tlX * w, quad.tlY * h); lineTo(quad.trX * w, quad.trY * h)
                lineTo(quad.brX * w, quad.brY * h); lineTo(quad.blX * w, quad.blY * h); close()
            }
            canvas.drawPath(sheet, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(236, 234, 228) })
            val ink = Paint().apply { color = Color.rgb(40, 40, 40); strokeWidth = 4f }
            for (i in 0 until 8) canvas.drawLine(w * 0.25f, h * (0.25f + i * 0.06f), w * 0.7f, h * (0.25f + i * 0.06f), ink)
            return bmp
        }
    }
}
