/*
 * Keeps the list of scanned documents in a volatile in-memory cache and turns captured or imported
 * images into stored pages, writing a raw JPEG and a processed JPEG per page. Processing is always
 * the same chain: warp and filter through NativeScanBridge, then rotate, optionally draw ink
 * strokes, then write the JPEG atomically. Every mutation runs under one lock, builds a new list,
 * and then persists it through DocumentStorage. In demo mode nothing is saved and no files are
 * deleted. Reads of the list take no lock and see the latest published snapshot.
 */
package top.drarivan.paperscan.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import top.drarivan.paperscan.data.demo.PaperScanDemoScenario
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.data.storage.DocumentStorage
import top.drarivan.paperscan.data.storage.PaperScanPreferences
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PageSizePreset
import top.drarivan.paperscan.domain.model.PageStroke
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ScannedDocument
import top.drarivan.paperscan.domain.model.ScannedPage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Single source of truth for scanned documents and their per-document
 * page-size preference. Owns the in-memory cache.
 *
 * Every public mutator is synchronized on [lock]; changes to the document
 * list are persisted through [DocumentStorage] unless in demo mode.
 */
class DocumentRepository(
    private val context: Context,
    private val storage: DocumentStorage,
    private val preferences: PaperScanPreferences,
) {
    /**
     * Guards every mutation of docsCache and every access to pageSizeByDoc, which is a plain
     * HashMap and is not thread-safe on its own.
     */
    private val lock = Any()

    /**
     * Never mutated in place, only replaced by a new list, so lock-free readers always see a
     * complete list.
     */
    @Volatile
    private var docsCache: List<ScannedDocument> = emptyList()

    /** Page-size preset per document id (session-scoped, not persisted). */
    private val pageSizeByDoc = HashMap<String, PageSizePreset>()

    /**
     * Set only by loadInitial and loadDemo. While true, saveDocuments, deleteDocDir and page file
     * deletes are skipped.
     */
    @Volatile
    var isDemoMode: Boolean = false
        private set

    /**
     * Returns the current snapshot without locking. Later mutations publish a new list and do not
     * change the one returned here.
     */
    fun getDocuments(): List<ScannedDocument> = docsCache

    fun getDocument(docId: String): ScannedDocument? =
        docsCache.firstOrNull { it.id == docId }

    /**
     * Ids that were never set fall back to AUTO_FIT. Entries are never removed, including when a
     * document is deleted.
     */
    fun getPageSize(docId: String): PageSizePreset =
        synchronized(lock) { pageSizeByDoc[docId] ?: PageSizePreset.AUTO_FIT }

    fun setPageSize(docId: String, preset: PageSizePreset) {
        synchronized(lock) {
            pageSizeByDoc[docId] = preset
        }
    }

    /** Load persisted documents and exit demo mode. */
    fun loadInitial(): List<ScannedDocument> =
        synchronized(lock) {
            // Replaces the whole cache with what storage holds, so any demo documents are dropped.
            isDemoMode = false
            docsCache = storage.loadDocuments()
            docsCache
        }

    /** Enter demo mode with synthetic documents. */
    fun loadDemo(isEn: Boolean): List<ScannedDocument> =
        synchronized(lock) {
            // The synthetic documents are never saved, because isDemoMode is set before the cache
            // is filled.
            isDemoMode = true
            docsCache = PaperScanDemoScenario.buildDemoDocuments(context, isEn)
            docsCache
        }

    /** Ingest drafts: warp → filter → rotate → encode → persist. */
    fun ingestDrafts(
        drafts: List<CapturedPageDraft>,
        titlePrefix: String,
        targetDocId: String? = null,
    ): ScannedDocument? {
        // An empty draft list creates no document and returns null without taking the lock.
        if (drafts.isEmpty()) return null
        return synchronized(lock) {
            // A target id that is not in the cache is ignored, so the drafts go into a brand-new
            // document instead.
            val targetId = targetDocId?.takeIf { tid -> docsCache.any { it.id == tid } }
            // The id is "doc_" plus the first 10 characters of a random UUID string. Each page id
            // is "p_" plus the first 8.
            val docId = targetId ?: "doc_" + UUID.randomUUID().toString().take(10)
            val dir = storage.docDir(docId)
            val newPages =
                drafts.map { draft ->
                    val pid = "p_" + UUID.randomUUID().toString().take(8)
                    // Both files live in the document's directory and share the page id, so one
                    // page id maps to exactly one raw/processed pair.
                    val rawFile = File(dir, "raw_$pid.jpg")
                    val procFile = File(dir, "proc_$pid.jpg")
                    // The untouched draft bitmap is written at quality 92 as the raw source. Later
                    // re-processing always starts from this file.
                    SafeImageDecoder.writeJpegAtomic(draft.bitmap, rawFile, 92)
                    // For a full-frame, unfiltered page a copy is made instead of warping. That
                    // keeps the draft bitmap out of the recycle calls below, so the caller's
                    // draft.bitmap is never recycled here.
                    val warped =
                        if (draft.quad == NormalizedQuad.FULL && draft.filter == ScanFilter.ORIGINAL) {
                            draft.bitmap.copy(Bitmap.Config.ARGB_8888, false)
                        } else {
                            NativeScanBridge.warpAndFilter(draft.bitmap, draft.quad, draft.filter, 2048)
                        }
                    // rotateBitmap may return the same bitmap, for example at 0 degrees. Only a
                    // distinct source is recycled, so the bitmap still in use is never freed.
                    val rotated = SafeImageDecoder.rotateBitmap(warped, draft.rotationDegrees)
                    if (rotated !== warped) warped.recycle()
                    SafeImageDecoder.writeJpegAtomic(rotated, procFile, 90)
                    // The stored rotation is normalised into 0..359: -90 becomes (−90 % 360 + 360)
                    // % 360 = 270, and 450 becomes 90. Width and height come from the rotated
                    // bitmap.
                    ScannedPage(
                        id = pid,
                        rawPath = rawFile.absolutePath,
                        processedPath = procFile.absolutePath,
                        quad = draft.quad,
                        rotationDegrees = ((draft.rotationDegrees % 360) + 360) % 360,
                        filter = draft.filter,
                        widthPx = rotated.width,
                        heightPx = rotated.height,
                    ).also {
                        // Recycled only after the page has read its width and height.
                        rotated.recycle()
                    }
                }
            val now = System.currentTimeMillis()
            val updated: ScannedDocument =
                if (targetId != null) {
                    // New pages are appended after the existing ones. sizeBytes counts only the
                    // processed files of all merged pages, not the raw ones.
                    docsCache.first { it.id == targetId }.let { base ->
                        val merged = base.pages + newPages
                        base.copy(
                            updatedAtMs = now,
                            pages = merged,
                            sizeBytes = merged.sumOf { File(it.processedPath).length() },
                        )
                    }.also {
                        replaceDocLocked(it)
                    }
                } else {
                    // The title is the prefix, a space, then the day, short month, year and
                    // hour.minute in the device locale's formatting.
                    val title = "$titlePrefix " +
                        SimpleDateFormat("d MMM yyyy HH.mm", Locale.getDefault()).format(Date(now))
                    ScannedDocument(
                        id = docId,
                        title = title,
                        createdAtMs = now,
                        updatedAtMs = now,
                        pages = newPages,
                        quality = preferences.defaultQuality,
                        sizeBytes = newPages.sumOf { File(it.processedPath).length() },
                    ).also {
                        // The new document goes first, in line with the newest-first order that
                        // replaceDocLocked keeps.
                        val next = listOf(it) + docsCache
                        docsCache = next
                        if (!isDemoMode) storage.saveDocuments(next)
                    }
                }
            updated
        }
    }

    /**
     * Decode imported image URIs and return them as pending drafts;
     * URIs that fail to decode are skipped.
     */
    fun importUrisAsDrafts(uris: List<Uri>): List<CapturedPageDraft> {
        // Read once, so every imported page gets the same filter even if the preference changes
        // mid-import.
        val defaultFilter = preferences.defaultFilter
        // Not synchronized: it reads only preferences and the URIs, never the cache. A URI whose
        // decode returns null is dropped from the result.
        return uris.mapNotNull { uri ->
            val bmp =
                SafeImageDecoder.decodeUriBounded(
                    context.contentResolver,
                    uri,
                    2200,
                ) ?: return@mapNotNull null
            val quad =
                if (preferences.autoDetectEdges) {
                    // A detection with confidence below 0.25 is discarded for
                    // NormalizedQuad.DEFAULT. For example, 0.2 falls back and 0.25 keeps the
                    // detected quad.
                    val det = NativeScanBridge.detectQuadFromBitmap(bmp)
                    if (det.confidence >= 0.25f) det else NormalizedQuad.DEFAULT
                } else {
                    // With auto-detect off, the whole image is used, so a page that also keeps
                    // ORIGINAL takes the copy path in ingestDrafts.
                    NormalizedQuad.FULL
                }
            CapturedPageDraft(
                bitmap = bmp,
                quad = quad,
                rotationDegrees = 0,
                filter = defaultFilter,
            )
        }
    }

    /** Bulk filter apply — only pages not already on [filter] get re-encoded. */
    fun applyFilterToDocument(docId: String, filter: ScanFilter, singlePageId: String?): ScannedDocument? =
        synchronized(lock) {
            // An unknown document id returns null and persists nothing.
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            val updatedPages =
                doc.pages.map { page ->
                    if (singlePageId != null && page.id != singlePageId) return@map page
                    // Pages already on the target filter keep their file, so re-applying the same
                    // filter re-encodes nothing.
                    if (page.filter == filter) return@map page
                    // If the raw file cannot be decoded, that page silently keeps its old filter
                    // and file while the others still update.
                    val srcBitmap =
                        SafeImageDecoder.decodeFileBounded(page.rawPath, 2200, false)
                            ?: return@map page
                    // Re-warps from the raw file with the page's stored quad, so earlier crops are
                    // preserved and only the filter changes.
                    val warped = NativeScanBridge.warpAndFilter(srcBitmap, page.quad, filter, 2048)
                    srcBitmap.recycle()
                    val rotated = SafeImageDecoder.rotateBitmap(warped, page.rotationDegrees)
                    if (rotated !== warped) warped.recycle()
                    SafeImageDecoder.writeJpegAtomic(
                        rotated,
                        File(page.processedPath),
                        90,
                    )
                    // Width and height are taken from the new bitmap, since re-warping can change
                    // the output size.
                    page.copy(filter = filter, widthPx = rotated.width, heightPx = rotated.height)
                        .also { rotated.recycle() }
                }
            val now = System.currentTimeMillis()
            val updated =
                doc.copy(
                    updatedAtMs = now,
                    pages = updatedPages,
                    sizeBytes = updatedPages.sumOf { File(it.processedPath).length() },
                )
            // Persists even when no page changed, which still bumps updatedAtMs and moves the
            // document to the front.
            replaceDocLocked(updated)
            updated
        }

    /**
     * Re-crop / re-rotate / change filter for one page. Rebuilds
     * the processed file from `page.rawPath`, optionally applying any
     * vector markup [strokes] as the final pass.
     */
    fun updatePageProcessing(
        docId: String,
        pageId: String,
        quad: NormalizedQuad,
        rotationDegrees: Int,
        filter: ScanFilter,
        strokes: List<PageStroke> = emptyList(),
    ): ScannedDocument? =
        synchronized(lock) {
            // Any missing document, page or undecodable raw file returns null and leaves the
            // document untouched.
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            val page = doc.pages.firstOrNull { it.id == pageId } ?: return@synchronized null
            val srcBitmap =
                SafeImageDecoder.decodeFileBounded(page.rawPath, 2200, false)
                    ?: return@synchronized null
            // Starts from the raw image with the new quad and filter, so the previous processed
            // result, including any baked ink, is discarded.
            val warped = NativeScanBridge.warpAndFilter(srcBitmap, quad, filter, 2048)
            srcBitmap.recycle()
            val rotated = SafeImageDecoder.rotateBitmap(warped, rotationDegrees)
            if (rotated !== warped) warped.recycle()
            // Ink is drawn last, after rotation, so stroke coordinates refer to the final, rotated
            // page.
            val withInk =
                if (strokes.isNotEmpty()) {
                    // Canvas needs a mutable bitmap. The immutable rotated bitmap is recycled only
                    // when copy returned a different object.
                    rotated.copy(Bitmap.Config.ARGB_8888, true).also { bmp ->
                        if (bmp !== rotated) rotated.recycle()
                        val canvas = Canvas(bmp)
                        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            style = Paint.Style.STROKE
                            strokeCap = Paint.Cap.ROUND
                            strokeJoin = Paint.Join.ROUND
                        }
                        for (stroke in strokes) {
                            // A stroke needs at least two points to form a path. Shorter ones are
                            // skipped.
                            if (stroke.points.size < 2) continue
                            p.color = stroke.colorInt
                            // Stroke width is a fraction of the bitmap width: 0.005 on a 2000 px
                            // wide page gives 10 px.
                            p.strokeWidth = stroke.widthNorm * bmp.width
                            val path = Path()
                            val first = stroke.points[0]
                            // Points are normalised pairs: (0.5, 0.25) on a 2000×3000 bitmap maps
                            // to (1000, 750).
                            path.moveTo(
                                first.first * bmp.width,
                                first.second * bmp.height,
                            )
                            for (i in 1 until stroke.points.size) {
                                val pt = stroke.points[i]
                                path.lineTo(
                                    pt.first * bmp.width,
                                    pt.second * bmp.height,
                                )
                            }
                            canvas.drawPath(path, p)
                        }
                    }
                } else {
                    rotated
                }
            // Overwrites the processed file in place. The raw file is never touched, so this can
            // be repeated.
            SafeImageDecoder.writeJpegAtomic(withInk, File(page.processedPath), 90)
            val updatedPage =
                page.copy(
                    quad = quad,
                    rotationDegrees = ((rotationDegrees % 360) + 360) % 360,
                    filter = filter,
                    widthPx = withInk.width,
                    heightPx = withInk.height,
                )
            // Recycled only after its dimensions are copied into the page.
            withInk.recycle()
            val updatedPages = doc.pages.map { if (it.id == pageId) updatedPage else it }
            val now = System.currentTimeMillis()
            val updated =
                doc.copy(
                    updatedAtMs = now,
                    pages = updatedPages,
                    sizeBytes = updatedPages.sumOf { File(it.processedPath).length() },
                )
            replaceDocLocked(updated)
            updated
        }

    /** Bake strokes into the processed JPEG without re-warping the raw. */
    fun bakeStrokesOntoProcessedPage(
        docId: String,
        pageId: String,
        strokes: List<PageStroke>,
    ): ScannedDocument? =
        synchronized(lock) {
            // With no strokes, the current document (or null) is returned as is. Nothing is
            // written and updatedAtMs is not bumped.
            if (strokes.isEmpty()) return@synchronized docsCache.firstOrNull { it.id == docId }
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            val page = doc.pages.firstOrNull { it.id == pageId } ?: return@synchronized null
            val srcBitmap =
                SafeImageDecoder.decodeFileBounded(page.processedPath, 2200, false)
                    ?: return@synchronized null
            // Same mutable-copy step as in updatePageProcessing. The decoded bitmap is freed only
            // if copy produced a new object.
            val bmp = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
            if (bmp !== srcBitmap) srcBitmap.recycle()
            val canvas = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            for (stroke in strokes) {
                if (stroke.points.size < 2) continue
                p.color = stroke.colorInt
                p.strokeWidth = stroke.widthNorm * bmp.width
                val path = Path()
                val first = stroke.points[0]
                path.moveTo(
                    first.first * bmp.width,
                    first.second * bmp.height,
                )
                for (i in 1 until stroke.points.size) {
                    val pt = stroke.points[i]
                    path.lineTo(
                        pt.first * bmp.width,
                        pt.second * bmp.height,
                    )
                }
                canvas.drawPath(path, p)
            }
            SafeImageDecoder.writeJpegAtomic(bmp, File(page.processedPath), 90)
            bmp.recycle()
            val now = System.currentTimeMillis()
            // Page width and height are left unchanged. Only the timestamp and the recomputed file
            // sizes change.
            val updated =
                doc.copy(
                    updatedAtMs = now,
                    sizeBytes = doc.pages.sumOf { File(it.processedPath).length() },
                )
            replaceDocLocked(updated)
            updated
        }

    /**
     * Whitespace is trimmed. A blank result is rejected with null and persists nothing.
     */
    fun renameDocument(docId: String, newTitle: String): ScannedDocument? =
        synchronized(lock) {
            val title = newTitle.trim()
            if (title.isEmpty()) return@synchronized null
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            val updated = doc.copy(title = title, updatedAtMs = System.currentTimeMillis())
            replaceDocLocked(updated)
            updated
        }

    /**
     * Changes only the stored PdfQuality. No page files are touched.
     */
    fun updateQuality(docId: String, quality: PdfQuality): ScannedDocument? =
        synchronized(lock) {
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            val updated = doc.copy(quality = quality, updatedAtMs = System.currentTimeMillis())
            replaceDocLocked(updated)
            updated
        }

    /** Move a page within the document. Returns the updated doc. */
    fun movePage(docId: String, fromIndex: Int, toIndex: Int): ScannedDocument? =
        synchronized(lock) {
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized null
            // An out-of-range index or a no-op move returns the document unchanged, without a
            // timestamp bump or a save.
            if (fromIndex !in doc.pages.indices || toIndex !in doc.pages.indices) {
                return@synchronized doc
            }
            if (fromIndex == toIndex) return@synchronized doc
            // The page is removed, then inserted at toIndex in the shortened list. For [A,B,C,D]
            // from 0 to 2 this gives [B,C,D], then [B,C,A,D].
            val newPages = doc.pages.toMutableList().also { it.add(toIndex, it.removeAt(fromIndex)) }
            val updated = doc.copy(updatedAtMs = System.currentTimeMillis(), pages = newPages)
            replaceDocLocked(updated)
            updated
        }

    /**
     * Delete a single page, removing the doc entirely if it was the last one.
     * Returns `(docWasRemoved, updatedDoc)`.
     */
    fun deletePage(docId: String, pageId: String): Pair<Boolean, ScannedDocument?> =
        synchronized(lock) {
            // Unknown document → (false, null). Unknown page → (false, doc) with nothing changed.
            val doc = docsCache.firstOrNull { it.id == docId } ?: return@synchronized Pair(false, null)
            val page = doc.pages.firstOrNull { it.id == pageId } ?: return@synchronized Pair(false, doc)
            val pages = doc.pages.filter { it.id != pageId }
            // Removing the last page removes the whole document and its directory, and returns
            // (true, null).
            if (pages.isEmpty()) {
                val next = docsCache.filter { it.id != docId }
                docsCache = next
                if (!isDemoMode) {
                    storage.deleteDocDir(docId)
                    storage.saveDocuments(next)
                }
                Pair(true, null)
            } else {
                // Only this page's files are deleted. In demo mode the files stay and only the
                // cache changes.
                if (!isDemoMode) {
                    File(page.rawPath).delete()
                    File(page.processedPath).delete()
                }
                val now = System.currentTimeMillis()
                val updated = doc.copy(updatedAtMs = now, pages = pages, sizeBytes = pages.sumOf { File(it.processedPath).length() })
                replaceDocLocked(updated)
                Pair(false, updated)
            }
        }

    /**
     * Unknown ids still rewrite storage with an unchanged list. The per-document page-size entry
     * is kept.
     */
    fun deleteDocument(docId: String) =
        synchronized(lock) {
            val next = docsCache.filter { it.id != docId }
            docsCache = next
            if (!isDemoMode) {
                storage.deleteDocDir(docId)
                storage.saveDocuments(next)
            }
        }

    /** Replace one doc in [docsCache], keeping updated-desc sort, and persist unless demo. */
    private fun replaceDocLocked(updatedDoc: ScannedDocument) {
        // Callers must already hold lock. Sorting after each replace keeps the list
        // newest-updatedAtMs-first, so the edited document moves to the top.
        val next =
            docsCache
                .map { if (it.id == updatedDoc.id) updatedDoc else it }
                .sortedByDescending { it.updatedAtMs }
        docsCache = next
        // Storage always receives the full list, not just the changed document.
        if (!isDemoMode) {
            storage.saveDocuments(next)
        }
    }
}
