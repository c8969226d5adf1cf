/*
 * PdfShareManager with the native writers: PDF and DOCX files with the document's pages, sizes and
 * title, and the gallery copies.
 */
package top.drarivan.paperscan.data.export

import android.content.Context
import android.provider.MediaStore
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drarivan.paperscan.data.demo.PaperScanDemoScenario
import top.drarivan.paperscan.domain.model.PageSizePreset

@RunWith(RobolectricTestRunner::class)
class PdfShareManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The demo documents are built in Spanish for each test instance and give the pages used
     * below.
     */
    private val docs = PaperScanDemoScenario.buildDemoDocuments(context, isEn = false)

    @Test
    fun pdfHasOnePageAJpegWithTheTitle() {
        val doc = docs[2].copy(title = "Contrato Año 2026")
        val pdf = PdfShareManager.buildPdfFile(context, doc, PageSizePreset.A4_LANDSCAPE)!!
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets, which the
        // xref check below relies on.
        val text = String(pdf.readBytes(), Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4"))
        assertTrue(text.trimEnd().endsWith("%%EOF"))
        // The trailing " /" in the pattern leaves out the "/Type /Pages" tree node, so only leaf
        // pages are counted.
        assertEquals(doc.pages.size, Regex("/Type /Page /").findAll(text).count())
        assertEquals(doc.pages.size, Regex("/Filter /DCTDecode").findAll(text).count())
        // The A4 landscape preset gives a media box of 842 by 595 points.
        assertTrue(text.contains("/MediaBox [0 0 842 595]"))
        // Non-ASCII titles are UTF-16BE text strings.
        assertTrue(text.contains("/Title <FEFF0043006F006E0074007200610074006F0020004100F1006F"))
        // The number after "startxref" is the byte offset of the xref table, so the text must
        // start with "xref" at that offset.
        val xref = text.substringAfterLast("startxref\n").trim().substringBefore("\n").toInt()
        assertTrue(text.startsWith("xref", xref))
        // No temporary "tmp_" files may be left in the exports cache after a build.
        assertEquals(0, context.cacheDir.resolve("exports").list()!!.count { it.startsWith("tmp_") })
    }

    @Test
    fun docxHoldsEveryPageAndTheTitle() {
        val doc = docs[1]
        val docx = PdfShareManager.buildDocxFile(context, doc)!!
        ZipFile(docx).use { zip ->
            val names = zip.entries().toList().map { it.name }
            for (part in listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/_rels/document.xml.rels", "docProps/core.xml")) {
                assertTrue(part, part in names)
            }
            assertEquals(doc.pages.size, names.count { it.startsWith("word/media/") })
            val body = zip.getInputStream(zip.getEntry("word/document.xml")).readBytes().toString(Charsets.UTF_8)
            // Pages are separated by breaks, so a document with n pages has n - 1 of them.
            assertEquals(doc.pages.size - 1, Regex("w:type=\"page\"").findAll(body).count())
            // The picture width is 595 points written in EMUs, at 12700 per point.
            assertTrue(body.contains("cx=\"${595 * 12700}\""))
            val core = zip.getInputStream(zip.getEntry("docProps/core.xml")).readBytes().toString(Charsets.UTF_8)
            assertTrue(core.contains("<dc:title>${doc.title}</dc:title>"))
        }
    }

    @Test
    fun emptyOrUnreadableDocumentsGiveNoFile() {
        // A document with no pages gives null rather than an empty PDF.
        assertNull(PdfShareManager.buildPdfFile(context, docs[0].copy(pages = emptyList())))
        // Pointing every processed path at a file that does not exist makes the DOCX build give
        // null.
        val broken = docs[3].copy(pages = docs[3].pages.map { it.copy(processedPath = "/nonexistent.jpg") })
        assertNull(PdfShareManager.buildDocxFile(context, broken))
    }

    @Test
    fun pagesAreCopiedToTheGallery() {
        // The returned count equals the number of pages, and the MediaStore then holds that many
        // images.
        assertEquals(docs[1].pages.size, PdfShareManager.savePagesAsJpegToGallery(context, docs[1]))
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(docs[1].pages.size, it.count)
        }
    }
}
