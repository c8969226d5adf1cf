package top.drarivan.paperscan.domain.model

import android.graphics.Bitmap

/**
 * Una página que ha sido capturada pero todavía no se ha persistido.
 */
data class CapturedPageDraft(
    val bitmap: Bitmap,
    val quad: NormalizedQuad,
    val rotationDegrees: Int = 0,
    val filter: ScanFilter = ScanFilter.MAGIC_COLOR,
)
