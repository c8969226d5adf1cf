/*
 * One document: its pages one at a time from their processed JPEGs with PREV/NEXT, the page tools
 * (add, reorder, crop, rotate, filters, clean up, markup, resize, delete), the document's PDF
 * quality and its MORE actions. Every edit goes through DocumentRepository off the main thread and
 * the screen is rebuilt from the repository afterwards.
 */
package top.drarivan.paperscan.ui

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.PageSizePreset
import top.drarivan.paperscan.domain.model.PdfQuality

/**
 * pageIndex and reordering are fields of the screen object, not of the views, so they survive each
 * rebuild that activity.render() triggers; build reads them afresh every time.
 */
class DocumentScreen(private val activity: MainActivity, val docId: String) : Screen {
    private var pageIndex = 0
    private var reordering = false
    private val repository get() = activity.repository

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        val root = kit.column()
        val doc = repository.getDocument(docId)
        // A document that no longer exists or has no pages cannot be shown, so an empty column is
        // returned and the move to the library is posted to run after this build has returned, not
        // in the middle of it.
        if (doc == null || doc.pages.isEmpty()) {
            root.post { activity.backToLibrary() }
            return root
        }
        // The index can be stale after a page is deleted or moved, so it is clamped first: with
        // index 3 and a document that now has 3 pages (lastIndex 2), page 3 of 3 is shown.
        pageIndex = pageIndex.coerceIn(0, doc.pages.lastIndex)
        val page = doc.pages[pageIndex]
        root.addView(kit.topBar(
            doc.title,
            kit.iconButton(ScanGlyph.BACK, s.tabHome) { activity.back() },
            kit.iconButton(ScanGlyph.MORE, s.modify) {
                // withModify is false here, and deleting the document from this menu leaves for
                // the library, since this screen's document is gone.
                DocumentActions(activity).showMenu(doc, withModify = false, onChanged = activity::render, onDeleted = activity::backToLibrary)
            },
        ))
        root.addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(kit.dp(16f), kit.dp(12f), kit.dp(16f), kit.dp(12f))
            // The page image is decoded from processedPath on every build; no bitmap is kept
            // between pages or rebuilds.
            setImageBitmap(SafeImageDecoder.decodeFileBounded(page.processedPath, 1600, false))
        }, kit.fill())
        root.addView(kit.row().apply {
            gravity = Gravity.CENTER
            // The buttons are disabled at either end, so PREV and NEXT cannot push pageIndex
            // outside the page list.
            addView(kit.iconButton(ScanGlyph.PREV, "PREV") { pageIndex--; activity.render() }.apply { isEnabled = pageIndex > 0 })
            addView(kit.text("${pageIndex + 1} / ${doc.pages.size}", 14f, kit.palette.textSecondary).apply {
                setPadding(kit.dp(16f), 0, kit.dp(16f), 0)
            })
            addView(kit.iconButton(ScanGlyph.NEXT, "NEXT") { pageIndex++; activity.render() }.apply { isEnabled = pageIndex < doc.pages.lastIndex })
        })
        if (reordering) {
            root.addView(kit.row().apply {
                gravity = Gravity.CENTER
                // At the first or last page these targets fall outside the page list (-1 or size);
                // move only follows the page when the target is a valid index.
                addView(kit.button(s.moveLeft, ScanGlyph.PREV) { move(pageIndex - 1) }, kit.gap())
                addView(kit.button(s.moveRight, ScanGlyph.NEXT) { move(pageIndex + 1) }, kit.gap())
                addView(kit.button(s.done, ScanGlyph.CHECK) { reordering = false; activity.render() })
            })
        }
        root.addView(kit.scrollingRow(*PdfQuality.entries.map { q ->
            kit.chip(s.qualityLabel(q), doc.quality == q) {
                // Quality is written through the repository off the main thread, and the chips
                // only show the new choice after the render in the callback.
                activity.runAsync({ repository.updateQuality(docId, q) }) { activity.render() }
            }
        }.toTypedArray()).apply { setPadding(kit.dp(12f), kit.dp(6f), kit.dp(12f), kit.dp(6f)) })
        root.addView(kit.scrollingRow(
            kit.button(s.toolAddPage, ScanGlyph.ADD_PAGE) { addPage() },
            kit.button(s.toolReorder, ScanGlyph.REORDER) { reordering = !reordering; activity.render() },
            kit.button(s.toolCrop, ScanGlyph.CROP) { activity.open(CropScreen.forPage(activity, docId, page.id)) },
            kit.button(s.toolRotate, ScanGlyph.ROTATE) {
                activity.runAsync({
                    // The page is read again inside the background task, so 90 is added to the
                    // stored rotation rather than to the value captured at build time; 270 becomes
                    // 360, and the value is passed on as is.
                    activity.page(docId, page.id)?.let { repository.updatePageProcessing(docId, it.id, it.quad, it.rotationDegrees + 90, it.filter) }
                }) { activity.render() }
            },
            kit.button(s.toolFilter, ScanGlyph.FILTER) { activity.open(FilterScreen(activity, docId, page.id)) },
            kit.button(s.toolCleanup, ScanGlyph.CLEANUP) { activity.open(DrawScreen(activity, docId, page.id, eraser = true)) },
            kit.button(s.toolMarkup, ScanGlyph.MARKUP) { activity.open(DrawScreen(activity, docId, page.id, eraser = false)) },
            kit.button(s.toolResize, ScanGlyph.RESIZE) { resize() },
            kit.button(s.toolDelete, ScanGlyph.DELETE) {
                // When the first value of the result is true the screen leaves for the library;
                // otherwise it re-renders, and the clamp in build picks a valid neighbouring page.
                activity.runAsync({ repository.deletePage(docId, page.id) }) { (removed, _) ->
                    if (removed) activity.backToLibrary() else activity.render()
                }
            },
        ).apply { setPadding(kit.dp(12f), kit.dp(6f), kit.dp(12f), kit.dp(12f)) })
        return root
    }

    private fun move(target: Int) {
        // The source index is captured before the background task, so the move uses the page that
        // was shown when the button was tapped.
        val from = pageIndex
        // The selection follows the moved page only if a document comes back and the target is one
        // of its indices. Example: on index 0, Move left asks for -1, the index stays 0, and the
        // screen still re-renders.
        activity.runAsync({ repository.movePage(docId, from, target) }) { doc ->
            if (doc != null && target in doc.pages.indices) pageIndex = target
            activity.render()
        }
    }

    /**
     * Item 0 opens the camera and any other item starts an import; both get docId, so the new
     * pages are meant for this document rather than a new one.
     */
    private fun addPage() {
        val s = activity.strings
        AlertDialog.Builder(activity)
            .setTitle(s.toolAddPage)
            .setItems(arrayOf(s.drawerCamera, s.importPhotoBtn)) { _, which ->
                if (which == 0) activity.openCamera(docId, autoCapture = false) else activity.startImport(docId)
            }
            .show()
    }

    /**
     * The current size is pre-selected; if indexOf finds no match it returns -1 and no item is
     * checked.
     */
    private fun resize() {
        val s = activity.strings
        val presets = PageSizePreset.entries
        AlertDialog.Builder(activity)
            .setTitle(s.toolResize)
            .setSingleChoiceItems(presets.map { s.pageSizeLabel(it) }.toTypedArray(), presets.indexOf(repository.getPageSize(docId))) { dialog, which ->
                repository.setPageSize(docId, presets[which])
                // Unlike the other edits, setPageSize runs on the main thread and no render
                // follows, because nothing on this screen shows the page size.
                dialog.dismiss()
            }
            .show()
    }
}
