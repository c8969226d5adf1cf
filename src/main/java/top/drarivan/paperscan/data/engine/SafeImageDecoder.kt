/*
 * Decodes images from files and content URIs within a bound on their longer edge, writes JPEGs
 * through a temporary file in the same folder and a rename, and rotates bitmaps by whole degrees.
 * A bounded decode first reads only the header, picks a power-of-two sample size, and then scales
 * the result down exactly, so no image larger than maxEdge is ever held; nothing decodable gives
 * null instead of an exception.
 */
package top.drarivan.paperscan.data.engine

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object SafeImageDecoder {

    /** Decodes [path] with its longer edge at most [maxEdge]; null when the file does not decode. */
    fun decodeFileBounded(path: String, maxEdge: Int, mutable: Boolean): Bitmap? {
        if (!File(path).isFile) return null
        return decodeBounded(maxEdge, mutable) { opts -> BitmapFactory.decodeFile(path, opts) }
    }

    /** Decodes the image behind [uri] with its longer edge at most [maxEdge]; null on failure. */
    fun decodeUriBounded(contentResolver: ContentResolver, uri: Uri, maxEdge: Int): Bitmap? =
        decodeBounded(maxEdge, false) { opts ->
            contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, opts) }
        }

    private fun decodeBounded(maxEdge: Int, mutable: Boolean, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? =
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            decode(bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inMutable = mutable
            }
            val decoded = decode(opts) ?: return@runCatching null
            val longer = maxOf(decoded.width, decoded.height)
            if (longer <= maxEdge) return@runCatching decoded
            val ratio = maxEdge.toFloat() / longer
            val scaled = Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
            if (scaled !== decoded) decoded.recycle()
            if (mutable && !scaled.isMutable) scaled.copy(Bitmap.Config.ARGB_8888, true).also { scaled.recycle() } else scaled
        }.getOrNull()

    /** Writes [bitmap] as a JPEG to a temporary file beside [file], then renames it over [file]. */
    fun writeJpegAtomic(bitmap: Bitmap, file: File, quality: Int) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, ".${file.name}.tmp")
        FileOutputStream(tmp).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), out)) {
                throw IOException("JPEG encode failed: ${file.name}")
            }
            out.flush()
            runCatching { out.fd.sync() }
        }
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /** Rotates clockwise by [degrees]; a multiple of 360 gives back the same bitmap. */
    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val normalized = ((degrees % 360) + 360) % 360
        if (normalized == 0) return bitmap
        val matrix = Matrix().apply { postRotate(normalized.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
