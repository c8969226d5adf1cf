/*
 * The crop screen (adjustBorders): CropQuadView over an image with Auto Detect, Full Photo and an
 * apply button. forPage edits a stored page's quad through updatePageProcessing; ReviewScreen uses
 * the same screen for each imported or captured draft before ingestDrafts.
 */
package top.drarivan.paperscan.ui

import android.graphics.Bitmap
import android.view.View
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.NormalizedQuad

class CropScreen(
    private val activity: MainActivity,
    private val image: Bitmap?,
    var quad: NormalizedQuad,
    private val applyLabel: String,
    private val subtitle: String,
    private val onApply: (NormalizedQuad) -> Unit,
) : Screen {

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        val cropView = CropQuadView(activity).apply {
            bitmap = image
            quad = this@CropScreen.quad
            onQuadChanged = { this@CropScreen.quad = it }
        }
        return kit.column().apply {
            addView(kit.topBar("${s.adjustBorders} $subtitle".trim(), kit.iconButton(ScanGlyph.BACK, s.cancel) { activity.back() }))
            addView(cropView, kit.fill())
            addView(kit.scrollingRow(
                kit.button(s.autoDetect, ScanGlyph.AUTO_DETECT) {
                    image?.let { quad = NativeScanBridge.detectQuadFromBitmap(it); cropView.quad = quad }
                },
                kit.button(s.noCrop, ScanGlyph.FULL_FRAME) { quad = NormalizedQuad.FULL; cropView.quad = quad },
                kit.button(applyLabel, ScanGlyph.CHECK, primary = true) { onApply(quad) },
            ).apply { setPadding(kit.dp(12f), kit.dp(8f), kit.dp(12f), kit.dp(12f)) })
        }
    }

    companion object {
        /** Crops a stored page from its raw image; apply keeps the page's rotation and filter. */
        fun forPage(activity: MainActivity, docId: String, pageId: String): CropScreen {
            val repository = activity.repository
            val page = activity.page(docId, pageId)
            val image = page?.let { SafeImageDecoder.decodeFileBounded(it.rawPath, 1600, false) }
            return CropScreen(activity, image, page?.quad ?: NormalizedQuad.DEFAULT, activity.strings.apply, "") { quad ->
                val current = activity.page(docId, pageId) ?: return@CropScreen
                activity.runAsync({
                    repository.updatePageProcessing(docId, pageId, quad, current.rotationDegrees, current.filter)
                }) { activity.back() }
            }
        }
    }
}

/**
 * Reviews new drafts one at a time on the crop screen, then ingests them into a new document or
 * into [targetDocId] and shows that document.
 */
class ReviewScreen(
    private val activity: MainActivity,
    private val drafts: List<CapturedPageDraft>,
    private val targetDocId: String?,
) : Screen {
    private val quads = drafts.map { it.quad }.toMutableList()
    private var index = 0

    override fun build(): View {
        val s = activity.strings
        val last = index == drafts.lastIndex
        return CropScreen(activity, drafts[index].bitmap, quads[index], if (last) s.done else s.apply, "${index + 1}/${drafts.size}") { quad ->
            quads[index] = quad
            if (!last) {
                index++
                activity.render()
            } else {
                val reviewed = drafts.mapIndexed { i, d -> d.copy(quad = quads[i]) }
                activity.runAsync({ activity.repository.ingestDrafts(reviewed, s.appName, targetDocId) }) { doc ->
                    if (doc == null) activity.toast(s.actionFailed) else activity.showDocument(doc.id)
                }
            }
        }.build()
    }
}
