/*
 * Describes one page by raw and processed image paths plus crop quad, rotation and filter; pixel
 * size defaults to zero.
 */
package top.drarivan.paperscan.domain.model

data class ScannedPage(
    val id: String,
    val rawPath: String,
    val processedPath: String,
    val quad: NormalizedQuad = NormalizedQuad.FULL,
    val rotationDegrees: Int = 0,
    val filter: ScanFilter = ScanFilter.MAGIC_COLOR,
    val widthPx: Int = 0,
    val heightPx: Int = 0,
)
