/*
 * The document screen and the screens it opens, driven as a user would: import two photos, review
 * them, then each page tool; every change must still be there after a restart.
 */
package top.drarivan.paperscan.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Switch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import top.drarivan.paperscan.AppDriver
import top.drarivan.paperscan.AppDriver.settle
import top.drarivan.paperscan.AppDriver.tap
import top.drarivan.paperscan.AppDriver.texts
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.data.repository.DocumentRepositoryTest.Companion.deskPhoto
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PageSizePreset
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter

/**
 * Robolectric tests that launch the app through AppDriver, start a photo import by tapping a
 * button, and answer the chooser it opens with a ClipData of file URIs written by photo.
 * importPhotos then steps through the per-draft review, tapping apply on each draft and done on
 * the last, after which the repository holds the pages. The tool test rereads the document from
 * the repository through doc() after every step, so each assertion checks stored state and not
 * only the screen. It ends by destroying the activity and launching a new one, then compares the
 * stored document.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentScreenTest {

    /** Picks photos in the system picker's place and reviews each draft on the crop screen. */
    private fun importPhotos(activity: MainActivity, photos: List<File>) {
        // Relies on the tap just before the call having started the chooser for a result; the
        // shadow hands back that pending intent so a result can be delivered to it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", pick.type)
        val result = Intent().apply {
            // Several picked photos come back as one ClipData: the first photo seeds the clip and
            // the rest are added as items, so two photos give two file URIs in list order. The
            // list must not be empty, since photos[0] is read.
            clipData = ClipData.newRawUri("", Uri.fromFile(photos[0])).also { clip ->
                photos.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            }
        }
        // Delivers RESULT_OK to the activity as if the picker had returned; settle then runs the
        // queued work so the first draft's review is on screen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        settle(activity)
        // Each draft shows a counter ending in its position over the total, e.g. 1/2 and then 2/2
        // for two photos; apply moves on to the next draft, and done is tapped only on the last to
        // finish the import.
        for (i in photos.indices) {
            assertTrue(texts(activity).any { it.endsWith("${i + 1}/${photos.size}") })
            tap(activity, if (i == photos.lastIndex) activity.strings.done else activity.strings.apply)
        }
    }

    /**
     * Writes the deskPhoto bitmap as a JPEG at quality 92 into the cache dir under the given name,
     * so each call gives a separate file with the same picture.
     */
    private fun photo(activity: MainActivity, name: String) = File(activity.cacheDir, name).also {
        SafeImageDecoder.writeJpegAtomic(deskPhoto(), it, 92)
    }

    /**
     * A horizontal stroke at half height: down at 30% of the width, moves to 45% and 60%, then up,
     * each event 10 ms after the last.
     */
    private fun drag(view: android.view.View) {
        val t = SystemClock.uptimeMillis()
        val x0 = view.width * 0.3f
        val y = view.height * 0.5f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 * 1.5f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x0 * 2f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x0 * 2f, y, 0))
    }

    @Test
    fun importTwoPhotosGivesTwoFlattenedPages() {
        val activity = AppDriver.launch(lang = "en").get()
        tap(activity, activity.strings.fabFromPhotos)
        importPhotos(activity, listOf(photo(activity, "a.jpg"), photo(activity, "b.jpg")))
        // single() fails unless both photos landed in exactly one document.
        val doc = activity.repository.getDocuments().single()
        assertEquals(2, doc.pages.size)
        assertTrue("1 / 2" in texts(activity))
        for (page in doc.pages) {
            // For the check below, the expected ratio reduces to 800 / 600, about 1.33, and the
            // 0.08 tolerance accepts 1.25 to 1.41.
            assertTrue(page.quad.confidence >= 0.25f)
            // The sheet (0.8 by 0.78 of a 600 by 800 photo) is taller than wide once flattened.
            assertEquals(0.78f * 800 / (0.78f * 600), page.heightPx.toFloat() / page.widthPx, 0.08f)
            // Decodes the flattened output within 4000 px and checks that the pixel 4 px in from
            // the bottom-left corner has a red value above 200.
            val flat = SafeImageDecoder.decodeFileBounded(page.processedPath, 4000, false)!!
            assertTrue(android.graphics.Color.red(flat.getPixel(4, flat.height - 4)) > 200)
        }
    }

    @Test
    fun eachToolChangesTheStoredDocument() {
        // Labels come from activity.strings, so the Spanish launch needs no literal text;
        // controller is kept to restart the activity at the end.
        val controller = AppDriver.launch(lang = "es")
        val activity = controller.get()
        val s = activity.strings
        val repo = activity.repository
        // Goes through the drawer to the gallery import, which starts the chooser that
        // importPhotos answers.
        tap(activity, s.drawerHome)
        tap(activity, s.drawerGallery)
        importPhotos(activity, listOf(photo(activity, "a.jpg"), photo(activity, "b.jpg")))
        val docId = repo.getDocuments().single().id
        // Rereads the stored document on each call, so every assertion sees what the repository
        // kept after the preceding step.
        fun doc() = repo.getDocument(docId)!!
        val firstId = doc().pages[0].id

        tap(activity, s.toolAddPage)
        // Item 1 of the add-page dialog must start the photo chooser, because importPhotos expects
        // one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        importPhotos(activity, listOf(photo(activity, "c.jpg")))
        assertEquals(3, doc().pages.size)
        assertTrue("1 / 3" in texts(activity))

        // Two quick taps, the second before the first turn has run: two turns.
        AppDriver.find(activity, s.toolRotate).performClick()
        tap(activity, s.toolRotate)
        // 180 means both clicks counted, 90 degrees each.
        assertEquals(180, doc().pages[0].rotationDegrees)

        tap(activity, s.toolCrop)
        tap(activity, s.noCrop)
        tap(activity, s.apply)
        // No crop stores the full-frame quad, and the rotation must come through the crop edit
        // unchanged.
        assertEquals(NormalizedQuad.FULL, doc().pages[0].quad)
        assertEquals(180, doc().pages[0].rotationDegrees)

        tap(activity, s.toolFilter)
        tap(activity, s.filterLabel(ScanFilter.GRAYSCALE))
        tap(activity, s.apply)
        // Without the switch only the current page changes; the other two keep MAGIC_COLOR.
        assertEquals(listOf(ScanFilter.GRAYSCALE, ScanFilter.MAGIC_COLOR, ScanFilter.MAGIC_COLOR), doc().pages.map { it.filter })
        tap(activity, s.toolFilter)
        tap(activity, s.filterLabel(ScanFilter.BLACK_WHITE))
        (AppDriver.find(activity, s.applyAllPages) as Switch).isChecked = true
        tap(activity, s.apply)
        assertTrue(doc().pages.all { it.filter == ScanFilter.BLACK_WHITE })

        for (tool in listOf(s.toolCleanup, s.toolMarkup)) {
            // Compares the processed file's bytes before and after a stroke; the tool's label is
            // the failure message, so it names the tool that left the file unchanged.
            val before = File(doc().pages[0].processedPath).readBytes()
            tap(activity, tool)
            // Draws on the first DrawingCanvasView found in the window's view tree.
            drag(AppDriver.views(activity.window.decorView).first { it is DrawingCanvasView })
            tap(activity, s.done)
            assertFalse(tool, before.contentEquals(File(doc().pages[0].processedPath).readBytes()))
        }

        tap(activity, s.toolReorder)
        // Moving the first page right puts it at index 1, and the counter follows it to 2 / 3.
        tap(activity, s.moveRight)
        assertEquals(firstId, doc().pages[1].id)
        assertTrue("2 / 3" in texts(activity))

        tap(activity, s.toolResize)
        // Picks the item whose index is the preset's ordinal, which works only while the dialog
        // lists presets in enum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PageSizePreset.A4_LANDSCAPE.ordinal)
        assertEquals(PageSizePreset.A4_LANDSCAPE, repo.getPageSize(docId))

        tap(activity, s.qualityLabel(PdfQuality.HIGH))
        assertEquals(PdfQuality.HIGH, doc().quality)

        // Delete removes the current page, which after the move is the original first page,
        // leaving two.
        tap(activity, s.toolDelete)
        assertEquals(2, doc().pages.size)
        assertFalse(doc().pages.any { it.id == firstId })
        val kept = doc()

        // The new launch sets no language, and the document must equal the one read before, so it
        // has to have been stored.
        controller.pause().stop().destroy()
        val again = AppDriver.launch().get()
        assertEquals(kept, again.repository.getDocument(docId))
        // Two deletes remove both remaining pages, after which the home screen shows the empty
        // text and no document is left.
        again.open(DocumentScreen(again, docId))
        tap(again, again.strings.toolDelete)
        tap(again, again.strings.toolDelete)
        assertTrue(again.strings.emptyTitle in texts(again))
        assertTrue(again.repository.getDocuments().isEmpty())
    }
}
