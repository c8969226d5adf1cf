/*
 * The start and the library as a user meets them: demo and normal launches, the tabs' order,
 * search, the drawer, and each document action through PaperScanFileProvider.
 */
package top.drarivan.paperscan

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import top.drarivan.paperscan.AppDriver.settle
import top.drarivan.paperscan.AppDriver.tap
import top.drarivan.paperscan.AppDriver.texts
import top.drarivan.paperscan.core.PaperScanFileProvider
import top.drarivan.paperscan.data.repository.DocumentRepositoryTest.Companion.deskPhoto
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.ui.DocumentActions

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The demo titles in the order the home list is expected to show them.
     */
    private val titles = listOf("Technical_Report_V4", "Service_Invoice_2026", "Confidentiality_NDA", "Site_Handover_Note")

    /**
     * Keeps the candidates in the order they are found on screen, so comparing the result to a
     * list checks the ordering as well as which titles are shown.
     */
    private fun shown(activity: MainActivity, candidates: List<String>) = texts(activity).filter { it in candidates }

    @Test
    fun demoLibraryOrdersAndSearches() {
        val activity = AppDriver.launch(demo = true, lang = "en").get()
        assertEquals(titles, shown(activity, titles))
        // A demo row's subtitle joins the page count, size and age with middle dots.
        assertTrue("3 pages · 1.8 MB · 8 min ago" in texts(activity))
        tap(activity, "Files")
        // The Files tab lists the same documents alphabetically by title, so Confidentiality_NDA
        // comes first and Technical_Report_V4 last.
        assertEquals(titles.sorted(), shown(activity, titles))
        assertTrue("Scans" in texts(activity))
        // The menu button and the drawer's Home item share a label; the item is the later view.
        tap(activity, activity.strings.drawerHome)
        // Clicking the last view with the label reaches the drawer item rather than the menu
        // button, which comes earlier in the view tree.
        AppDriver.views(activity.window.decorView).last { (it as? TextView)?.text == activity.strings.drawerHome }.performClick()
        settle(activity)
        // Going back Home restores the original order of the four titles.
        assertEquals(titles, shown(activity, titles))
        assertTrue("Recent Scans" in texts(activity))

        tap(activity, "Search scans...")
        (AppDriver.views(activity.window.decorView).first { it is EditText } as EditText).setText("invoice")
        // The query is lower case while the title has a capital I, so the match does not depend on
        // case.
        assertEquals(listOf("Service_Invoice_2026"), shown(activity, titles))
        // The OCR preview counts too: only the report's mentions "architecture".
        (AppDriver.views(activity.window.decorView).first { it is EditText } as EditText).setText("architecture")
        assertEquals(listOf("Technical_Report_V4"), shown(activity, titles))

        // A single back press from this state finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w411dp-h860dp-xhdpi")
    fun scanButtonsShowWholeAtTheLaunchersWidth() {
        // Both languages are checked because the button labels have different lengths in each.
        for (lang in listOf("en", "es")) {
            val activity = AppDriver.launch(lang = lang).get()
            val s = activity.strings
            for (label in listOf(s.fabCreateScan, s.fabFromPhotos, s.fabHighSpeed)) {
                val button = AppDriver.find(activity, label) as TextView
                val visible = Rect()
                // The globally visible rectangle must be as wide as the button, so no part of the
                // button is clipped horizontally.
                assertTrue(label, button.getGlobalVisibleRect(visible) && visible.width() == button.width)
                // The last line must have no ellipsis, so the label is never shortened with dots.
                assertEquals(label, 0, button.layout.getEllipsisCount(button.layout.lineCount - 1))
                // The text layout must fit inside the button's height minus its padding, so no
                // line is cut off at the top or bottom.
                assertTrue(label, button.layout.height <= button.height - button.totalPaddingTop - button.totalPaddingBottom)
            }
        }
    }

    @Test
    fun normalLaunchShowsTheEmptyStateAndTheDrawer() {
        val activity = AppDriver.launch(lang = "en").get()
        // A launch without the demo flag uses the real, empty library.
        assertFalse(activity.repository.isDemoMode)
        assertTrue(activity.strings.emptyTitle in texts(activity))
        tap(activity, activity.strings.drawerHome)
        tap(activity, activity.strings.drawerSupport)
        // The support entry hands off to another app with a view intent instead of opening a
        // screen in this activity.
        val support = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals("https://vendor.example/soporte/", support.dataString)
        tap(activity, activity.strings.drawerHome)
        tap(activity, activity.strings.drawerSettings)
        assertTrue(activity.strings.settingsTitle in texts(activity))
        // Back from Settings returns to the empty library and does not finish the activity, unlike
        // back from the demo home.
        activity.onBackPressed()
        assertTrue(activity.strings.emptyTitle in texts(activity))
        assertFalse(activity.isFinishing)
    }

    private fun menu(activity: MainActivity, title: String, item: String) {
        // Looks for the view described by the modify label whose parent subtree contains the given
        // title, which is that document row's options button; if several match, the first is used.
        val row = AppDriver.views(activity.window.decorView).first { v ->
            v.contentDescription == activity.strings.modify && AppDriver.views(v.parent as android.view.View).any {
                (it as? android.widget.TextView)?.text == title
            }
        }
        row.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Finds the position of the entry whose label matches, because the dialog's items are
        // clicked by index.
        val index = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it) == item }
        shadowOf(dialog).clickOnItem(index)
        settle(activity)
    }

    private fun streamOf(intent: Intent): Uri {
        // Sharing goes through a chooser, so the file's Uri sits on the intent wrapped inside it.
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun documentActionsHandOutFilesAndChangeTheLibrary() {
        val controller = AppDriver.launch(lang = "es")
        val activity = controller.get()
        val s = activity.strings
        // Adds one page straight into the repository, outside the camera flow, so the library has
        // a row to act on.
        activity.repository.ingestDrafts(listOf(CapturedPageDraft(deskPhoto(), NormalizedQuad.DEFAULT)), "Acta")
        // The stored title is read back rather than assumed, since ingest can extend the given
        // name (DocumentRepositoryTest expects "Receipt " plus a suffix).
        val title = activity.repository.getDocuments()[0].title
        // A render is needed for the new row to appear before its menu is searched.
        activity.render()

        menu(activity, title, s.share)
        val pdf = streamOf(shadowOf(activity).nextStartedActivity)
        // The shared Uri belongs to the app's FileProvider authority, not a raw file path.
        assertEquals(PaperScanFileProvider.AUTHORITY, pdf.authority)
        val bytes = activity.contentResolver.openInputStream(pdf)!!.use { it.readBytes() }
        // Only the first 8 bytes are decoded, and they must begin with the PDF signature.
        assertTrue(String(bytes, 0, 8, Charsets.US_ASCII).startsWith("%PDF"))
        // Rewritten in "wt" mode, the shared file holds only the new bytes.
        activity.contentResolver.openOutputStream(pdf, "wt")!!.use { it.write("%PDF".toByteArray()) }
        assertEquals("%PDF", activity.contentResolver.openInputStream(pdf)!!.use { String(it.readBytes()) })

        menu(activity, title, s.openPdf)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer intent carries a read grant so the receiving app can open the content Uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        menu(activity, title, s.exportDocx)
        val docxIntent = shadowOf(activity).nextStartedActivity
        val docx = streamOf(docxIntent)
        // The MIME type is checked twice, once on the wrapped send intent and once as the provider
        // resolves it from the Uri.
        assertEquals(DocumentActions.DOCX_MIME, docxIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", activity.contentResolver.getType(docx))

        menu(activity, title, s.saveJpeg)
        // The toast joins the action's label with the number of pages saved, which is one here.
        assertEquals("${s.saveJpeg}: ${s.pageCount(1)}", ShadowToast.getTextOfLatestToast())

        fun rename(to: String) {
            // Finds the row by its current title while that title is still shown, otherwise by the
            // name given by the earlier rename.
            menu(activity, title.takeIf { it in texts(activity) } ?: "Informe", s.rename)
            val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
            (AppDriver.views(dialog.window!!.decorView).first { it is EditText } as EditText).setText(to)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle(activity)
        }
        // A name of spaces only is rejected, so the old title stays on screen.
        rename("   ")
        assertTrue(title in texts(activity))
        rename("Informe")
        assertTrue("Informe" in texts(activity))
        assertFalse(title in texts(activity))

        menu(activity, "Informe", s.delete)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity)
        assertTrue(s.emptyTitle in texts(activity))
        // Tearing down the first activity and launching a fresh one checks that the delete was
        // persisted, not only applied on screen.
        controller.pause().stop().destroy()
        assertTrue(AppDriver.launch().get().repository.getDocuments().isEmpty())
    }
}
