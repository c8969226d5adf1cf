/*
 * Documents and whiteboards both start with MAGIC_COLOR, forms start with BLACK_WHITE and cards
 * start with ORIGINAL.
 */
package top.drarivan.paperscan.domain.model

/**
 * Tipo de objeto a escanear. Cada modo sugiere un filtro por defecto.
 */
enum class CaptureMode(val defaultFilter: ScanFilter) {
    DOCUMENT(ScanFilter.MAGIC_COLOR),    // Documento general
    WHITEBOARD(ScanFilter.MAGIC_COLOR),  // Pizarra
    FORM(ScanFilter.BLACK_WHITE),        // Formularios
    CARD(ScanFilter.ORIGINAL),           // Tarjetas
}
