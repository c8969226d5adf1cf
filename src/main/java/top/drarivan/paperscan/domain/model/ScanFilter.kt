/*
 * Maps scan filters to integer codes; fromCode with a code matching no entry returns MAGIC_COLOR.
 */
package top.drarivan.paperscan.domain.model

enum class ScanFilter(val nativeCode: Int) {
    ORIGINAL(0),
    MAGIC_COLOR(1),
    GRAYSCALE(2),
    BLACK_WHITE(3),
    ;

    companion object {
        fun fromCode(code: Int): ScanFilter = entries.firstOrNull { it.nativeCode == code } ?: MAGIC_COLOR
    }
}
