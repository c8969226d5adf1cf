/*
 * Stores a document outline as four corners in image-relative [0,1] coordinates, plus a confidence
 * score. The class is immutable, so every edit returns a copy. Corners use indexes 0–3, clockwise
 * from top-left, and withCorner, cornerX and cornerY share this numbering. toPixelDoubles scales
 * the corners to a given bitmap size as x,y pairs in the same order.
 */
package top.drarivan.paperscan.domain.model

/**
 * Las 4 esquinas de un cuadrilátero, normalizadas a [0,1] respecto al tamaño de la imagen completa.
 *
 * Orden canónico:
 *   index 0 = top-left (esquina superior izquierda)
 *   index 1 = top-right
 *   index 2 = bottom-right
 *   index 3 = bottom-left
 */
data class NormalizedQuad(
    val tlX: Float = 0.08f, val tlY: Float = 0.08f,
    val trX: Float = 0.92f, val trY: Float = 0.08f,
    val brX: Float = 0.92f, val brY: Float = 0.92f,
    val blX: Float = 0.08f, val blY: Float = 0.92f,
    val confidence: Float = 0f,
) {
    /** Devuelve las 4 esquinas en pixeles dada la resolución del bitmap original. */
    fun toPixelDoubles(width: Int, height: Int): DoubleArray = doubleArrayOf(
        (tlX * width).toDouble(), (tlY * height).toDouble(),
        (trX * width).toDouble(), (trY * height).toDouble(),
        (brX * width).toDouble(), (brY * height).toDouble(),
        (blX * width).toDouble(), (blY * height).toDouble(),
    )

    /**
     * Clamps to [0.01, 0.99], which is tighter than the [0,1] range used by FULL and
     * fromFloatArray; for example, x = 1.2 becomes 0.99. Any index outside 0–2 edits the
     * bottom-left corner.
     */
    fun withCorner(index: Int, x: Float, y: Float): NormalizedQuad {
        val cx = x.coerceIn(0.01f, 0.99f)
        val cy = y.coerceIn(0.01f, 0.99f)
        return when (index) {
            0 -> copy(tlX = cx, tlY = cy)
            1 -> copy(trX = cx, trY = cy)
            2 -> copy(brX = cx, brY = cy)
            else -> copy(blX = cx, blY = cy)
        }
    }

    fun cornerX(index: Int): Float = when (index) { 0 -> tlX; 1 -> trX; 2 -> brX; else -> blX }
    fun cornerY(index: Int): Float = when (index) { 0 -> tlY; 1 -> trY; 2 -> brY; else -> blY }

    companion object {
        /** Quad por defecto (marco interior con margen del 8%). */
        val DEFAULT: NormalizedQuad = NormalizedQuad()

        /** Cuadrilátero que cubre toda la imagen. */
        val FULL: NormalizedQuad = NormalizedQuad(
            tlX = 0f, tlY = 0f,
            trX = 1f, trY = 0f,
            brX = 1f, brY = 1f,
            blX = 0f, blY = 1f,
            confidence = 1f,
        )

        /**
         * Expects nine values: the eight corner coordinates in canonical order, then the
         * confidence. A null or shorter array returns DEFAULT, extra elements are ignored, and
         * each value is clamped to [0,1].
         */
        fun fromFloatArray(arr: FloatArray?): NormalizedQuad {
            if (arr == null || arr.size < 9) return DEFAULT
            return NormalizedQuad(
                tlX = arr[0].coerceIn(0f, 1f), tlY = arr[1].coerceIn(0f, 1f),
                trX = arr[2].coerceIn(0f, 1f), trY = arr[3].coerceIn(0f, 1f),
                brX = arr[4].coerceIn(0f, 1f), brY = arr[5].coerceIn(0f, 1f),
                blX = arr[6].coerceIn(0f, 1f), blY = arr[7].coerceIn(0f, 1f),
                confidence = arr[8].coerceIn(0f, 1f),
            )
        }
    }
}
