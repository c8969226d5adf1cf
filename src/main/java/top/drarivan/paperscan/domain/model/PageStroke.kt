package top.drarivan.paperscan.domain.model

import android.graphics.Color

/**
 * 그리기 또는 지우개 획 하나.
 */
data class PageStroke(
    val points: List<Pair<Float, Float>>,
    val isEraser: Boolean,
    /** ARGB 색상. 지우개는 흰색이 기본값. */
    val colorInt: Int = if (isEraser) Color.WHITE else Color.rgb(20, 115, 230),
    /** 정규화된 선 너비. */
    val widthNorm: Float = if (isEraser) 0.036f else 0.009f,
)
