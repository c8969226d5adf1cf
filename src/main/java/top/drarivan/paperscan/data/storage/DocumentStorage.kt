/*
 * Persists scanned documents as one JSON index plus a directory per document under the app's
 * private files area, and creates an exports directory beside it. loadDocuments parses the index
 * into ScannedDocument and ScannedPage objects, skipping pages whose image files are gone and
 * documents left with no pages. saveDocuments writes the full list back through a temporary file.
 * docDir turns a document id into a checked directory under the documents root, and deleteDocDir
 * removes it. Filters, PDF quality and quads are stored as their numeric codes and coordinates and
 * mapped back on load.
 */
package top.drarivan.paperscan.data.storage

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.paperscan.domain.model.NormalizedQuad
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ScannedDocument
import top.drarivan.paperscan.domain.model.ScannedPage

/**
 * JSON-backed repository that reads and writes the `documents/index.json` manifest
 * and manages the per-document directories under `documents/`.
 */
class DocumentStorage(context: Context) {

    /**
     * Created when the object is built, so the index file and per-document directories always have
     * an existing parent.
     */
    private val docsRoot: File = File(context.filesDir, "documents").apply { mkdirs() }
    /**
     * Public and created the same way, but nothing in this class writes into it.
     */
    val exportsRoot: File = File(context.filesDir, "exports").apply { mkdirs() }
    private val indexFile: File = File(docsRoot, "index.json")

    // Keep path segments simple to avoid accidental traversal.
    fun docDir(docId: String): File {
        // Keeps only letters, digits, underscore and hyphen, so "../a b" becomes "ab"; an id made
        // only of other characters fails the require below.
        val safe = docId.replace(Regex("[^A-Za-z0-9_-]"), "")
        require(safe.isNotEmpty()) { "Invalid docId" }
        val dir = File(docsRoot, safe).canonicalFile
        val root = docsRoot.canonicalFile
        // Appending the separator means the directory must sit strictly inside the root, so a
        // sibling whose path merely begins with the root's path cannot pass.
        require(dir.path.startsWith(root.path + File.separator)) { "Path traversal blocked" }
        return dir.also { it.mkdirs() }
    }

    fun deleteDocDir(docId: String) {
        // Any failure, including an id that docDir rejects, is swallowed, so callers get no signal
        // that nothing was deleted.
        runCatching { docDir(docId).deleteRecursively() }
    }

    fun loadDocuments(): List<ScannedDocument> {
        // A missing index, as on first launch, yields an empty list rather than an error.
        if (!indexFile.isFile) return emptyList()
        // Any parse failure, such as malformed JSON or a row without "id", discards the whole
        // result and returns an empty list. Otherwise the list comes back newest-updated first.
        return runCatching {
            val arr = JSONArray(indexFile.readText(Charsets.UTF_8))
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val pagesArr = o.optJSONArray("pages") ?: JSONArray()
                    val pages = buildList<ScannedPage> {
                        for (j in 0 until pagesArr.length()) {
                            val p = pagesArr.getJSONObject(j)
                            // optString yields "" for a missing key, and File("") is never a file,
                            // so an absent path counts as a missing file.
                            val processed = p.optString("processedPath")
                            val raw = p.optString("rawPath")
                            // Drop index rows whose files are gone.
                            if (!File(processed).isFile && !File(raw).isFile) continue
                            add(
                                ScannedPage(
                                    id = p.getString("id"),
                                    rawPath = raw,
                                    processedPath = processed,
                                    quad = parseQuad(p.optJSONObject("quad")),
                                    rotationDegrees = p.optInt("rotationDegrees", 0),
                                    filter = ScanFilter.fromCode(p.optInt("filter", ScanFilter.MAGIC_COLOR.nativeCode)),
                                    widthPx = p.optInt("widthPx", 0),
                                    heightPx = p.optInt("heightPx", 0),
                                )
                            )
                        }
                    }
                    // A document whose pages were all dropped is left out entirely, although its
                    // row stays in index.json until the next save.
                    if (pages.isEmpty()) continue
                    // Only processed images are counted. A page kept only because its raw file
                    // exists adds 0, since length() reports 0 for a missing file.
                    val estimatedSizeBytes = pages.sumOf { File(it.processedPath).length().coerceAtLeast(0L) }
                    add(
                        ScannedDocument(
                            id = o.getString("id"),
                            title = o.optString("title", "PaperScan"),
                            createdAtMs = o.optLong("createdAtMs", System.currentTimeMillis()),
                            updatedAtMs = o.optLong("updatedAtMs", System.currentTimeMillis()),
                            pages = pages,
                            quality = PdfQuality.fromLevel(o.optInt("quality", PdfQuality.BALANCED.nativeLevel)),
                            ocrPreview = o.optString("ocrPreview", ""),
                            sizeBytes = estimatedSizeBytes,
                        )
                    )
                }
            }.sortedByDescending { it.updatedAtMs }
        }.getOrDefault(emptyList())
    }

    /**
     * Rebuilds the whole index from the given list, so any document left out of docs disappears
     * from index.json.
     */
    fun saveDocuments(docs: List<ScannedDocument>) {
        val root = JSONArray()
        for (doc in docs) {
            val pagesArr = JSONArray()
            for (p in doc.pages) {
                pagesArr.put(
                    JSONObject().apply {
                        put("id", p.id)
                        put("rawPath", p.rawPath)
                        put("processedPath", p.processedPath)
                        put("rotationDegrees", p.rotationDegrees)
                        put("filter", p.filter.nativeCode)
                        put("widthPx", p.widthPx)
                        put("heightPx", p.heightPx)
                        // The key names here must match those read back in parseQuad.
                        put("quad", JSONObject().apply {
                            put("tlX", p.quad.tlX); put("tlY", p.quad.tlY)
                            put("trX", p.quad.trX); put("trY", p.quad.trY)
                            put("brX", p.quad.brX); put("brY", p.quad.brY)
                            put("blX", p.quad.blX); put("blY", p.quad.blY)
                            put("confidence", p.quad.confidence)
                        })
                    }
                )
            }
            root.put(
                JSONObject().apply {
                    put("id", doc.id)
                    put("title", doc.title)
                    put("createdAtMs", doc.createdAtMs)
                    put("updatedAtMs", doc.updatedAtMs)
                    put("quality", doc.quality.nativeLevel)
                    put("ocrPreview", doc.ocrPreview)
                    put("pages", pagesArr)
                }
            )
        }
        // Atomic write: a crash mid-write leaves the last good index.json intact instead of a torn file
        // (which would make loadDocuments() drop every document on next launch).
        val tmp = File(docsRoot, ".index.json.tmp")
        // The temporary file sits in the same directory as index.json, so the rename below stays
        // within one directory.
        FileOutputStream(tmp).use { out ->
            out.write(root.toString(2).toByteArray(Charsets.UTF_8))
            out.flush()
            // If sync fails, the error is ignored and the data is only flushed, not forced to
            // disk.
            runCatching { out.fd.sync() }
        }
        // When rename fails, the temporary file is copied over the index and then deleted. That
        // copy is not atomic.
        if (!tmp.renameTo(indexFile)) {
            tmp.copyTo(indexFile, overwrite = true)
            tmp.delete()
        }
    }

    private fun parseQuad(obj: JSONObject?): NormalizedQuad {
        // A missing quad object becomes NormalizedQuad.FULL. Missing individual keys default to
        // the unit-square corners (0,0), (1,0), (1,1), (0,1) with confidence 1.
        if (obj == null) return NormalizedQuad.FULL
        return NormalizedQuad(
            obj.optDouble("tlX", 0.0).toFloat(),
            obj.optDouble("tlY", 0.0).toFloat(),
            obj.optDouble("trX", 1.0).toFloat(),
            obj.optDouble("trY", 0.0).toFloat(),
            obj.optDouble("brX", 1.0).toFloat(),
            obj.optDouble("brY", 1.0).toFloat(),
            obj.optDouble("blX", 0.0).toFloat(),
            obj.optDouble("blY", 1.0).toFloat(),
            obj.optDouble("confidence", 1.0).toFloat(),
        )
    }
}
