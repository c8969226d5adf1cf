/*
 * Gives page sizes in PDF points, each keyed by a short string. AUTO_FIT has zero dimensions, and
 * fromKey returns it for null or unknown keys; for example, A4 at 595 × 842 pt is about 8.26 ×
 * 11.69 in.
 */
package top.drarivan.paperscan.domain.model

/**
 * Tamaños comunes para las páginas del PDF generado.
 * `widthPt × heightPt` en puntos PDF (1 pt = 1/72 in).
 */
enum class PageSizePreset(val widthPt: Int, val heightPt: Int, val key: String) {
    AUTO_FIT(0, 0, "auto"),
    A4_PORTRAIT(595, 842, "a4_p"),
    A4_LANDSCAPE(842, 595, "a4_l"),
    US_LETTER(612, 792, "letter"),
    LEGAL(612, 1008, "legal"),
    BUSINESS_CARD(252, 144, "card");        // 3.5 × 2 in

    companion object {
        fun fromKey(key: String?): PageSizePreset =
            entries.firstOrNull { it.key == key } ?: AUTO_FIT
    }
}
