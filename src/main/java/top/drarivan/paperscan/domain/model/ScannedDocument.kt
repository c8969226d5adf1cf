/*
 * Holds a scanned document's metadata and page list, defaulting to BALANCED quality, an empty
 * preview and zero size.
 */
package top.drarivan.paperscan.domain.model

data class ScannedDocument(
    val id: String,
    val title: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val pages: List<ScannedPage>,
    val quality: PdfQuality = PdfQuality.BALANCED,
    val ocrPreview: String = "",
    val sizeBytes: Long = 0,
    val relativeDateOverride: String? = null,
)
