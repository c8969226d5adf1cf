/*
 * The actions a document offers from its MORE button on the library and document screens: share,
 * save as JPEG, open PDF, export DOCX, rename, delete and modify. Exports go through
 * PdfShareManager off the main thread and are handed out through PaperScanFileProvider; a missing
 * file shows a short failure message.
 */
package top.drarivan.paperscan.ui

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import java.io.File
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.core.PaperScanFileProvider
import top.drarivan.paperscan.data.export.PdfShareManager
import top.drarivan.paperscan.domain.model.ScannedDocument

/**
 * Reads strings and repository through getters on each use, so a later call sees the activity's
 * current objects after a language change.
 */
class DocumentActions(private val activity: MainActivity) {
    private val strings get() = activity.strings
    private val repository get() = activity.repository

    /**
     * [onChanged] runs after a rename, [onDeleted] after a delete; modify is offered only where
     * the document screen is not already open.
     */
    fun showMenu(doc: ScannedDocument, withModify: Boolean, onChanged: () -> Unit, onDeleted: () -> Unit) {
        // listOfNotNull drops modify when withModify is false, so dialog positions still index
        // actions directly.
        val actions = listOfNotNull(
            strings.share to { share(doc) },
            strings.saveJpeg to { saveJpeg(doc) },
            strings.openPdf to { openPdf(doc) },
            strings.exportDocx to { exportDocx(doc) },
            strings.rename to { rename(doc, onChanged) },
            strings.delete to { delete(doc, onDeleted) },
            if (withModify) strings.modify to { activity.open(DocumentScreen(activity, doc.id)) } else null,
        )
        AlertDialog.Builder(activity)
            .setTitle(doc.title)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    /**
     * The repository's latest copy of the document, or the passed snapshot if the repository no
     * longer has it.
     */
    private fun current(doc: ScannedDocument) = repository.getDocument(doc.id) ?: doc

    /**
     * Builds the PDF on the worker thread. A null file shows the failure toast; otherwise use runs
     * on the main thread.
     */
    private fun withPdf(doc: ScannedDocument, use: (File) -> Unit) =
        activity.runAsync({ PdfShareManager.buildPdfFile(activity, current(doc), repository.getPageSize(doc.id)) }) { file ->
            if (file == null) activity.toast(strings.actionFailed) else use(file)
        }

    fun share(doc: ScannedDocument) = withPdf(doc) { PdfShareManager.shareFile(activity, it, "application/pdf", strings.share) }

    fun openPdf(doc: ScannedDocument) = withPdf(doc) { file ->
        val view = Intent(Intent.ACTION_VIEW).apply {
            // The file goes out through PaperScanFileProvider's URI with a read grant. If no app
            // can open it, the start fails and the failure toast shows.
            setDataAndType(PaperScanFileProvider.getUriForFile(activity, file), "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { activity.startActivity(view) }.onFailure { activity.toast(strings.actionFailed) }
    }

    /**
     * Same pattern as withPdf, but the DOCX is shared under DOCX_MIME.
     */
    fun exportDocx(doc: ScannedDocument) =
        activity.runAsync({ PdfShareManager.buildDocxFile(activity, current(doc), repository.getPageSize(doc.id)) }) { file ->
            if (file == null) activity.toast(strings.actionFailed)
            else PdfShareManager.shareFile(activity, file, DOCX_MIME, strings.exportDocx)
        }

    /**
     * The count of saved pages decides the message: 3 gives the page-count text, 0 gives the
     * failure toast.
     */
    fun saveJpeg(doc: ScannedDocument) =
        activity.runAsync({ PdfShareManager.savePagesAsJpegToGallery(activity, current(doc)) }) { saved ->
            activity.toast(if (saved > 0) "${strings.saveJpeg}: ${strings.pageCount(saved)}" else strings.actionFailed)
        }

    fun rename(doc: ScannedDocument, onChanged: () -> Unit) {
        val field = EditText(activity).apply {
            // Prefilled with the current title rather than the possibly older one in doc.
            setText(current(doc).title)
            setSingleLine()
        }
        AlertDialog.Builder(activity)
            .setTitle(strings.rename)
            .setView(field)
            .setNegativeButton(strings.cancel, null)
            .setPositiveButton(strings.save) { _, _ ->
                val title = field.text.toString()
                // The title is read when save is tapped; onChanged runs only if the rename job did
                // not throw.
                activity.runAsync({ repository.renameDocument(doc.id, title) }) { onChanged() }
            }
            .show()
    }

    fun delete(doc: ScannedDocument, onDeleted: () -> Unit) {
        // Asks for confirmation; only the positive button deletes, and onDeleted runs after a
        // delete that did not throw.
        AlertDialog.Builder(activity)
            .setTitle("${strings.delete}?")
            .setMessage(current(doc).title)
            .setNegativeButton(strings.cancel, null)
            .setPositiveButton(strings.delete) { _, _ ->
                activity.runAsync({ repository.deleteDocument(doc.id) }) { onDeleted() }
            }
            .show()
    }

    companion object {
        /**
         * The MIME type of the DOCX format, used when sharing the export.
         */
        const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }
}
