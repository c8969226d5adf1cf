/*
 * Serves files under the app's cache and private files directories through content URIs shaped as
 * authority/<cache|files>/<relative path>. getUriForFile builds such URIs, copying any file
 * outside both directories into a cache subfolder first. resolveFile maps a URI back to a file,
 * and query, getType and openFile all go through it, so a path that fails its checks turns into
 * not-found or a generic type. Insert, update and delete change nothing.
 */
package top.drarivan.paperscan.core

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * Content provider serving files from the app cache and private files directories.
 */
class PaperScanFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // An unresolvable URI throws here rather than returning an empty cursor.
        val file = resolveFile(uri) ?: throw FileNotFoundException("Not found: $uri")
        // A null or empty projection falls back to name and size, the two columns callers usually
        // ask for.
        val columns = projection?.takeIf { it.isNotEmpty() } ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val outColumns = mutableListOf<String>()
        val outValues = mutableListOf<Any?>()
        // Unknown column names are skipped, so an unsupported projection yields a single row with
        // no columns.
        for (column in columns) {
            when (column) {
                OpenableColumns.DISPLAY_NAME -> {
                    outColumns.add(OpenableColumns.DISPLAY_NAME)
                    outValues.add(file.name)
                }
                OpenableColumns.SIZE -> {
                    outColumns.add(OpenableColumns.SIZE)
                    outValues.add(file.length())
                }
            }
        }
        val cursor = MatrixCursor(outColumns.toTypedArray(), 1)
        cursor.addRow(outValues.toTypedArray())
        return cursor
    }

    override fun getType(uri: Uri): String? {
        // Unresolvable URIs get the generic binary type instead of null.
        val file = resolveFile(uri) ?: return "application/octet-stream"
        // Fixed types are checked first, then MimeTypeMap, then the generic fallback; the
        // lowercasing maps "Scan.PDF" to application/pdf.
        return when (file.extension.lowercase(Locale.ROOT)) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "apk" -> "application/vnd.android.package-archive"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "application/octet-stream"
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = resolveFile(uri) ?: throw FileNotFoundException("Not accessible: $uri")
        // The mode string is read as ContentResolver defines it: "r", "w", "wt", "wa", "rw", "rwt".
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /**
     * Maps our logical content Uri `.../cache/<relative>` to a real file, refusing anything
     * that escapes the cache or app-private files directory.
     */
    private fun resolveFile(uri: Uri): File? {
        // Before the provider is attached there is no context, so every lookup fails.
        val ctx = context ?: return null
        val segments = uri.pathSegments
        // At least a root segment plus one name is required, so a bare /cache URI is rejected.
        if (segments.size < 2) return null
        val root = when (segments[0]) {
            ROOT_CACHE -> ctx.cacheDir
            ROOT_FILES -> ctx.filesDir
            else -> return null
        }
        // For /files/scans/a.pdf the segments [files, scans, a.pdf] give filesDir/scans/a.pdf.
        val relative = segments.drop(1).joinToString(File.separator)
        val candidate = File(root, relative)
        // Canonical paths resolve ".." and symlinks before the containment check; an I/O error
        // rejects the URI.
        val rootCanonical = runCatching { root.canonicalPath }.getOrNull() ?: return null
        val candidateCanonical = runCatching { candidate.canonicalPath }.getOrNull() ?: return null
        // Appending the separator keeps a sibling such as "cache2" from passing as inside "cache".
        if (!candidateCanonical.startsWith(rootCanonical + File.separator) && candidateCanonical != rootCanonical) {
            return null
        }
        // Directories and missing files resolve to null.
        return candidate.takeIf { it.isFile }
    }

    companion object {
        /**
         * Must match the authority this provider is registered under, or the system routes its
         * URIs elsewhere.
         */
        const val AUTHORITY = "top.drarivan.paperscan.fileprovider"
        private const val ROOT_CACHE = "cache"
        private const val ROOT_FILES = "files"

        /** Builds a content Uri for a file inside the app cache or private files dir. */
        fun getUriForFile(context: Context, file: File): Uri {
            // Canonical paths make a symlinked or ".."-containing file compare by its real
            // location.
            val canonical = file.canonicalPath
            val cacheCanonical = context.cacheDir.canonicalPath
            val filesCanonical = context.filesDir.canonicalPath
            val rootSegment: String
            val relative: String
            when {
                canonical.startsWith(cacheCanonical + File.separator) -> {
                    rootSegment = ROOT_CACHE
                    // The +1 skips the separator: cacheDir/pdf/x.pdf gives "pdf/x.pdf".
                    relative = canonical.substring(cacheCanonical.length + 1)
                }
                canonical.startsWith(filesCanonical + File.separator) -> {
                    rootSegment = ROOT_FILES
                    relative = canonical.substring(filesCanonical.length + 1)
                }
                else -> {
                    // Files outside cache/files are copied into cache/shared_exports first.
                    val sharedDir = File(context.cacheDir, "shared_exports").apply { mkdirs() }
                    // A file with the same name overwrites an earlier copy, and read or write
                    // errors propagate to the caller.
                    val copy = File(sharedDir, file.name)
                    file.inputStream().use { input ->
                        copy.outputStream().use { output -> input.copyTo(output) }
                    }
                    rootSegment = ROOT_CACHE
                    relative = "shared_exports/${copy.name}"
                }
            }
            // appendPath encodes each segment (names may contain spaces or accents).
            val builder = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(rootSegment)
            // Empty pieces from doubled separators are dropped so no blank segment is appended.
            relative.split(File.separatorChar)
                .filter { it.isNotEmpty() }
                .forEach { builder.appendPath(it) }
            return builder.build()
        }
    }
}
