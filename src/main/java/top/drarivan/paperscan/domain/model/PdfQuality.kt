/*
 * Maps PDF quality presets to integer levels; any level matching no entry falls back to BALANCED.
 */
package top.drarivan.paperscan.domain.model

enum class PdfQuality(val nativeLevel: Int) {
    COMPACT(0),
    BALANCED(1),
    HIGH(2),
    ;

    companion object {
        fun fromLevel(level: Int): PdfQuality = entries.firstOrNull { it.nativeLevel == level } ?: BALANCED
    }
}
