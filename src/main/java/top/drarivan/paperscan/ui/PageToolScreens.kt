/*
 * The filter screen and the clean up / markup screen of a page. The filter screen previews each
 * filter on the page's raw image warped by its quad and applies the choice to the page or to all
 * pages through applyFilterToDocument. The drawing screen puts DrawingCanvasView over the
 * processed page, with the eraser for clean up and the pen for markup, and bakes the strokes in
 * through bakeStrokesOntoProcessedPage.
 */
package top.drarivan.paperscan.ui

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.ScanFilter

/**
 * The page is read once, when the screen is constructed, so its quad, rotation and raw path stay
 * fixed for this screen's lifetime.
 */
class FilterScreen(private val activity: MainActivity, private val docId: String, private val pageId: String) : Screen {
    private val page = activity.page(docId, pageId)
    /**
     * The raw image is decoded lazily on the first preview; if the page is missing or the decode
     * returns null, every preview is null and the image stays empty.
     */
    private val source: Bitmap? by lazy { page?.let { SafeImageDecoder.decodeFileBounded(it.rawPath, 1200, false) } }
    /**
     * Previews are cached by filter alone, which is enough because the quad and rotation never
     * change here; switching back to a filter reuses its bitmap.
     */
    private val previews = HashMap<ScanFilter, Bitmap>()
    /**
     * The initial choice is the page's own filter, or the default filter preference when the page
     * cannot be found.
     */
    var filter: ScanFilter = page?.filter ?: activity.preferences.defaultFilter
    private var allPages = false

    private fun preview(): Bitmap? {
        val src = source ?: return null
        val p = page ?: return null
        return previews.getOrPut(filter) {
            // The raw bitmap is first warped by the page quad with the filter applied, and the
            // result is then rotated by the page rotation.
            SafeImageDecoder.rotateBitmap(NativeScanBridge.warpAndFilter(src, p.quad, filter, 1200), p.rotationDegrees)
        }
    }

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        return kit.column().apply {
            addView(kit.topBar(s.toolFilter, kit.iconButton(ScanGlyph.BACK, s.cancel) { activity.back() }))
            addView(ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(kit.dp(16f), kit.dp(12f), kit.dp(16f), kit.dp(12f))
                setImageBitmap(preview())
            }, kit.fill())
            // Tapping a chip sets the filter and re-renders; build then calls preview, which
            // computes a bitmap only for a filter not yet in the cache.
            addView(kit.scrollingRow(*ScanFilter.entries.map { f ->
                kit.chip(s.filterLabel(f), f == filter) { filter = f; activity.render() }
            }.toTypedArray()).apply { setPadding(kit.dp(12f), kit.dp(6f), kit.dp(12f), kit.dp(6f)) })
            addView(Switch(activity).apply {
                text = s.applyAllPages
                setTextColor(kit.palette.textPrimary)
                isChecked = allPages
                // The toggle is stored without a render; the field carries it across later
                // rebuilds, for example when a filter chip is tapped.
                setOnCheckedChangeListener { _, checked -> allPages = checked }
                setPadding(kit.dp(16f), kit.dp(6f), kit.dp(16f), kit.dp(6f))
            })
            addView(kit.button(s.apply, ScanGlyph.CHECK, primary = true) {
                // The filter is captured on the main thread before the background task, so a later
                // chip tap cannot change what is applied.
                val chosen = filter
                activity.runAsync({
                    // A null page id applies the filter to the whole document; otherwise only this
                    // page is changed.
                    activity.repository.applyFilterToDocument(docId, chosen, if (allPages) null else pageId)
                }) { activity.back() }
            })
        }
    }
}

class DrawScreen(
    private val activity: MainActivity,
    private val docId: String,
    private val pageId: String,
    private val eraser: Boolean,
) : Screen {
    /** Kept across rebuilds so that strokes survive a change of theme or language. */
    val canvasView: DrawingCanvasView by lazy {
        // The canvas is created once for each DrawScreen, and each DrawScreen gets its own, so
        // strokes from one visit never carry over to the next.
        DrawingCanvasView(activity).apply {
            isEraserMode = eraser
            val page = activity.page(docId, pageId)
            // The canvas starts from the processed page image; if the page is missing, the bitmap
            // is null.
            bitmap = page?.let { SafeImageDecoder.decodeFileBounded(it.processedPath, 1600, false) }
        }
    }

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        (canvasView.parent as? ViewGroup)?.removeView(canvasView)
        return kit.column().apply {
            addView(kit.topBar(if (eraser) s.toolCleanup else s.toolMarkup, kit.iconButton(ScanGlyph.BACK, s.cancel) { activity.back() }))
            addView(kit.text(if (eraser) s.cleanupHint else s.markupHint, 13f, kit.palette.textSecondary).apply {
                setPadding(kit.dp(16f), kit.dp(4f), kit.dp(16f), kit.dp(4f))
            })
            // The canvas was detached from the previous build's column just above, because a view
            // can have only one parent.
            addView(canvasView, kit.fill())
            addView(kit.scrollingRow(
                kit.button(s.undo, ScanGlyph.BACK) { canvasView.undo() },
                kit.button(s.clear, ScanGlyph.DELETE) { canvasView.clearAll() },
                kit.button(s.done, ScanGlyph.CHECK, primary = true) {
                    // The strokes are collected on the main thread before the task runs, and they
                    // are baked into the processed page before the screen goes back.
                    val strokes = canvasView.getStrokes()
                    activity.runAsync({ activity.repository.bakeStrokesOntoProcessedPage(docId, pageId, strokes) }) { activity.back() }
                },
            ).apply { setPadding(kit.dp(12f), kit.dp(8f), kit.dp(12f), kit.dp(12f)) })
        }
    }
}
