/*
 * Draws one of many small app icons as vector shapes on a Canvas; the shape is chosen by the glyph
 * enum value given at construction. Every shape is laid out in fractions of a single square side,
 * so draw turns each fraction into pixels through local x and y helpers and scales the stroke
 * width from that same side. Two shared paints, one for strokes and one for fills, hold the color,
 * alpha and color filter. One Path and one RectF are reused by every branch, so the path is
 * emptied at the start of each draw and again between separate pieces of a shape. sizePx is only
 * reported as the intrinsic size; the drawing itself follows whatever bounds the host sets.
 */
package top.drarivan.paperscan.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * strokeFactor sets the stroke width as a fraction of the square side: the default 0.085 on a 48
 * px side gives a 4.08 px stroke. color is applied once to both paints and never changes
 * afterwards.
 */
class ScanIconDrawable(
    private val glyph: ScanGlyph,
    private val color: Int,
    private val sizePx: Int,
    private val strokeFactor: Float = 0.085f,
) : Drawable() {

    /**
     * Round caps and joins give rounded line ends and path corners. This paint is shared by every
     * outlined shape, and its width is set again at the start of each draw.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Inside apply, a bare color is the Paint's own property, so the constructor argument is
        // named through this@ScanIconDrawable.
        this.color = this@ScanIconDrawable.color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Used for solid dots and solid bodies, so those parts take no stroke width.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@ScanIconDrawable.color
        style = Paint.Style.FILL
    }

    /**
     * Scratch objects reused for every frame. They avoid allocation but carry state from earlier
     * draws until they are reset.
     */
    private val path = Path()
    private val rect = RectF()

    /**
     * Both dimensions report sizePx, so the icon's natural shape is square.
     */
    override fun getIntrinsicWidth(): Int = sizePx

    override fun getIntrinsicHeight(): Int = sizePx

    /**
     * Reads the current bounds, fits the largest centred square in them, and runs the branch for
     * the glyph. Every coordinate is side times a fraction, so the same picture scales to any
     * size.
     */
    override fun draw(canvas: Canvas) {
        // Clamping to 1 keeps side positive when the bounds are empty. For zero-size bounds side
        // becomes 1, so nothing divides or scales by zero.
        val width = bounds.width().toFloat().coerceAtLeast(1f)
        val height = bounds.height().toFloat().coerceAtLeast(1f)
        // Glyphs are drawn in a square centred inside the bounds.
        val side = minOf(width, height)
        // The spare space on the longer axis is split in half. For example, bounds of 100 x 60 at
        // the origin give side 60, left 20 and top 0, so x(0.5) = 50 and y(0.5) = 30.
        val left = bounds.left + (width - side) * 0.5f
        val top = bounds.top + (height - side) * 0.5f
        // Maps a fraction of the square (0 to 1) to an absolute pixel position. Values outside
        // that range would draw outside the square.
        fun x(percent: Float): Float = left + side * percent
        fun y(percent: Float): Float = top + side * percent

        // The 2 px floor keeps strokes visible on tiny icons. A 16 px side gives 1.36 px, which is
        // raised to 2.
        strokePaint.strokeWidth = (side * strokeFactor).coerceAtLeast(2f)
        // Without this reset, segments from the previous frame would still be in the shared path
        // and would be drawn again.
        path.reset()

        when (glyph) {
            ScanGlyph.MENU -> {
                canvas.drawLine(x(0.16f), y(0.28f), x(0.84f), y(0.28f), strokePaint)
                canvas.drawLine(x(0.16f), y(0.50f), x(0.84f), y(0.50f), strokePaint)
                canvas.drawLine(x(0.16f), y(0.72f), x(0.84f), y(0.72f), strokePaint)
            }
            ScanGlyph.SEARCH -> {
                // The lens has radius 0.25 around (0.44, 0.44). The handle starts at (0.62, 0.62),
                // which is about 0.255 away from that centre, so the handle begins right at the
                // rim.
                canvas.drawCircle(x(0.44f), y(0.44f), side * 0.25f, strokePaint)
                canvas.drawLine(x(0.62f), y(0.62f), x(0.84f), y(0.84f), strokePaint)
            }
            ScanGlyph.CLOSE -> {
                canvas.drawLine(x(0.22f), y(0.22f), x(0.78f), y(0.78f), strokePaint)
                canvas.drawLine(x(0.78f), y(0.22f), x(0.22f), y(0.78f), strokePaint)
            }
            ScanGlyph.BACK -> {
                // The shaft ends at 0.24 and the arrow tip sits at 0.22, so the round cap covers
                // the joint.
                canvas.drawLine(x(0.78f), y(0.50f), x(0.24f), y(0.50f), strokePaint)
                path.moveTo(x(0.46f), y(0.26f))
                path.lineTo(x(0.22f), y(0.50f))
                path.lineTo(x(0.46f), y(0.74f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.CHECK -> {
                path.moveTo(x(0.18f), y(0.52f))
                path.lineTo(x(0.40f), y(0.74f))
                path.lineTo(x(0.82f), y(0.28f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.MORE -> {
                // All three dots share radius 0.065 of the side and are filled, not stroked.
                val r = side * 0.065f
                canvas.drawCircle(x(0.5f), y(0.24f), r, fillPaint)
                canvas.drawCircle(x(0.5f), y(0.5f), r, fillPaint)
                canvas.drawCircle(x(0.5f), y(0.76f), r, fillPaint)
            }
            ScanGlyph.CAMERA -> {
                rect.set(x(0.14f), y(0.28f), x(0.86f), y(0.80f))
                canvas.drawRoundRect(rect, side * 0.10f, side * 0.10f, strokePaint)
                // This open path starts and ends at y 0.28, the top edge of the body rectangle, so
                // it forms a bump sitting on the body.
                path.moveTo(x(0.32f), y(0.28f))
                path.lineTo(x(0.38f), y(0.18f))
                path.lineTo(x(0.62f), y(0.18f))
                path.lineTo(x(0.68f), y(0.28f))
                canvas.drawPath(path, strokePaint)
                canvas.drawCircle(x(0.50f), y(0.54f), side * 0.14f, strokePaint)
            }
            // GALLERY and SAVE_IMG draw the same picture: a frame, a filled dot and a zigzag line
            // inside it.
            ScanGlyph.GALLERY, ScanGlyph.SAVE_IMG -> {
                rect.set(x(0.16f), y(0.18f), x(0.84f), y(0.82f))
                canvas.drawRoundRect(rect, side * 0.10f, side * 0.10f, strokePaint)
                canvas.drawCircle(x(0.36f), y(0.37f), side * 0.065f, fillPaint)
                path.moveTo(x(0.20f), y(0.74f))
                path.lineTo(x(0.42f), y(0.50f))
                path.lineTo(x(0.58f), y(0.64f))
                path.lineTo(x(0.70f), y(0.52f))
                path.lineTo(x(0.82f), y(0.74f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.SHARE -> {
                canvas.drawCircle(x(0.72f), y(0.24f), side * 0.09f, strokePaint)
                canvas.drawCircle(x(0.28f), y(0.50f), side * 0.09f, strokePaint)
                canvas.drawCircle(x(0.72f), y(0.76f), side * 0.09f, strokePaint)
                canvas.drawLine(x(0.36f), y(0.45f), x(0.64f), y(0.29f), strokePaint)
                canvas.drawLine(x(0.36f), y(0.55f), x(0.64f), y(0.71f), strokePaint)
            }
            // EDIT and MARKUP share one closed five-point outline. close() joins the last point
            // back to the start at (0.20, 0.80).
            ScanGlyph.EDIT, ScanGlyph.MARKUP -> {
                path.moveTo(x(0.20f), y(0.80f))
                path.lineTo(x(0.26f), y(0.60f))
                path.lineTo(x(0.68f), y(0.18f))
                path.lineTo(x(0.82f), y(0.32f))
                path.lineTo(x(0.40f), y(0.74f))
                path.close()
                canvas.drawPath(path, strokePaint)
            }
            // PDF and DOCX draw the same page. Its top-right corner is cut diagonally from (0.58,
            // 0.14) to (0.78, 0.34), and two text lines sit below.
            ScanGlyph.PDF, ScanGlyph.DOCX -> {
                path.moveTo(x(0.24f), y(0.14f))
                path.lineTo(x(0.58f), y(0.14f))
                path.lineTo(x(0.78f), y(0.34f))
                path.lineTo(x(0.78f), y(0.86f))
                path.lineTo(x(0.24f), y(0.86f))
                path.close()
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.34f), y(0.52f), x(0.66f), y(0.52f), strokePaint)
                canvas.drawLine(x(0.34f), y(0.68f), x(0.58f), y(0.68f), strokePaint)
            }
            ScanGlyph.ADD_PAGE -> {
                rect.set(x(0.22f), y(0.14f), x(0.78f), y(0.86f))
                canvas.drawRoundRect(rect, side * 0.08f, side * 0.08f, strokePaint)
                canvas.drawLine(x(0.50f), y(0.34f), x(0.50f), y(0.66f), strokePaint)
                canvas.drawLine(x(0.34f), y(0.50f), x(0.66f), y(0.50f), strokePaint)
            }
            ScanGlyph.REORDER -> {
                // The second rectangle is shifted 0.30 right and 0.06 up from the first, so the
                // two outlines overlap between x 0.46 and 0.54.
                rect.set(x(0.16f), y(0.22f), x(0.54f), y(0.78f))
                canvas.drawRoundRect(rect, side * 0.07f, side * 0.07f, strokePaint)
                rect.set(x(0.46f), y(0.16f), x(0.84f), y(0.72f))
                canvas.drawRoundRect(rect, side * 0.07f, side * 0.07f, strokePaint)
            }
            ScanGlyph.CROP -> {
                path.moveTo(x(0.30f), y(0.14f))
                path.lineTo(x(0.30f), y(0.70f))
                path.lineTo(x(0.86f), y(0.70f))
                canvas.drawPath(path, strokePaint)
                // Resetting here means the second drawPath strokes only the second L shape.
                // Otherwise the first L would be stroked a second time.
                path.reset()
                path.moveTo(x(0.14f), y(0.30f))
                path.lineTo(x(0.70f), y(0.30f))
                path.lineTo(x(0.70f), y(0.86f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.ROTATE -> {
                rect.set(x(0.20f), y(0.20f), x(0.80f), y(0.80f))
                // Android measures arc angles clockwise from the 3 o'clock position. Starting at
                // -60 and sweeping 290 degrees leaves a 70-degree gap across the top. The arc
                // begins near (0.65, 0.24), which is where the arrowhead below is placed.
                canvas.drawArc(rect, -60f, 290f, false, strokePaint)
                path.moveTo(x(0.70f), y(0.18f))
                path.lineTo(x(0.82f), y(0.32f))
                path.lineTo(x(0.64f), y(0.36f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.FILTER -> {
                // Three circles of radius 0.21 overlap: two side by side and one centred below
                // them.
                canvas.drawCircle(x(0.38f), y(0.42f), side * 0.21f, strokePaint)
                canvas.drawCircle(x(0.62f), y(0.42f), side * 0.21f, strokePaint)
                canvas.drawCircle(x(0.50f), y(0.64f), side * 0.21f, strokePaint)
            }
            ScanGlyph.CLEANUP -> {
                // A closed five-point outline, with a separate ground line drawn below it at y
                // 0.82.
                path.moveTo(x(0.24f), y(0.66f))
                path.lineTo(x(0.54f), y(0.26f))
                path.lineTo(x(0.80f), y(0.46f))
                path.lineTo(x(0.56f), y(0.78f))
                path.lineTo(x(0.32f), y(0.78f))
                path.close()
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.18f), y(0.82f), x(0.84f), y(0.82f), strokePaint)
            }
            ScanGlyph.RESIZE -> {
                rect.set(x(0.18f), y(0.18f), x(0.82f), y(0.82f))
                canvas.drawRoundRect(rect, side * 0.08f, side * 0.08f, strokePaint)
                canvas.drawLine(x(0.34f), y(0.66f), x(0.66f), y(0.34f), strokePaint)
                path.moveTo(x(0.50f), y(0.34f))
                path.lineTo(x(0.66f), y(0.34f))
                path.lineTo(x(0.66f), y(0.50f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.DELETE -> {
                canvas.drawLine(x(0.20f), y(0.28f), x(0.80f), y(0.28f), strokePaint)
                canvas.drawLine(x(0.38f), y(0.18f), x(0.62f), y(0.18f), strokePaint)
                path.moveTo(x(0.28f), y(0.28f))
                path.lineTo(x(0.32f), y(0.84f))
                path.lineTo(x(0.68f), y(0.84f))
                path.lineTo(x(0.72f), y(0.28f))
                canvas.drawPath(path, strokePaint)
            }
            // All three flash states share one closed bolt outline. Only FLASH_OFF adds a diagonal
            // slash, so FLASH_AUTO and FLASH_ON look the same.
            ScanGlyph.FLASH_AUTO, ScanGlyph.FLASH_ON, ScanGlyph.FLASH_OFF -> {
                path.moveTo(x(0.56f), y(0.14f))
                path.lineTo(x(0.28f), y(0.54f))
                path.lineTo(x(0.50f), y(0.54f))
                path.lineTo(x(0.42f), y(0.86f))
                path.lineTo(x(0.72f), y(0.44f))
                path.lineTo(x(0.50f), y(0.44f))
                path.close()
                canvas.drawPath(path, strokePaint)
                if (glyph == ScanGlyph.FLASH_OFF) {
                    canvas.drawLine(x(0.18f), y(0.18f), x(0.82f), y(0.82f), strokePaint)
                }
            }
            ScanGlyph.AUTO_DETECT -> {
                // Each moveTo starts a new subpath, so a single drawPath strokes all four corner
                // brackets without lines joining them.
                path.moveTo(x(0.18f), y(0.36f))
                path.lineTo(x(0.18f), y(0.18f))
                path.lineTo(x(0.36f), y(0.18f))
                path.moveTo(x(0.64f), y(0.18f))
                path.lineTo(x(0.82f), y(0.18f))
                path.lineTo(x(0.82f), y(0.36f))
                path.moveTo(x(0.82f), y(0.64f))
                path.lineTo(x(0.82f), y(0.82f))
                path.lineTo(x(0.64f), y(0.82f))
                path.moveTo(x(0.36f), y(0.82f))
                path.lineTo(x(0.18f), y(0.82f))
                path.lineTo(x(0.18f), y(0.64f))
                canvas.drawPath(path, strokePaint)
                canvas.drawCircle(x(0.5f), y(0.5f), side * 0.08f, fillPaint)
            }
            ScanGlyph.FULL_FRAME -> {
                rect.set(x(0.18f), y(0.18f), x(0.82f), y(0.82f))
                canvas.drawRect(rect, strokePaint)
            }
            ScanGlyph.SETTINGS -> {
                // The inner circle has radius 0.14 and the outer circle 0.27 of the side. The
                // spokes below start at 0.28, just outside the outer circle.
                canvas.drawCircle(x(0.5f), y(0.5f), side * 0.14f, strokePaint)
                canvas.drawCircle(x(0.5f), y(0.5f), side * 0.27f, strokePaint)
                val cx = x(0.5f)
                val cy = y(0.5f)
                // Eight spokes, 45 degrees apart. Each runs from 0.28 to 0.39 of the side away
                // from the centre. For i = 2 the angle is pi/2, so dx = 0 and dy = side, and the
                // spoke runs straight down from cy + 0.28 side to cy + 0.39 side.
                for (i in 0 until 8) {
                    // The angle is in radians, as a Double, because kotlin.math cos and sin take
                    // Doubles. The results are converted to Float before scaling.
                    val angle = Math.PI / 4.0 * i
                    val dx = cos(angle).toFloat() * side
                    val dy = sin(angle).toFloat() * side
                    canvas.drawLine(cx + dx * 0.28f, cy + dy * 0.28f, cx + dx * 0.39f, cy + dy * 0.39f, strokePaint)
                }
            }
            ScanGlyph.UPDATE -> {
                // A downward arrow, made of a shaft, an open head meeting at (0.50, 0.68) and a
                // base line at 0.82.
                canvas.drawLine(x(0.50f), y(0.18f), x(0.50f), y(0.68f), strokePaint)
                path.moveTo(x(0.30f), y(0.48f))
                path.lineTo(x(0.50f), y(0.68f))
                path.lineTo(x(0.70f), y(0.48f))
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.22f), y(0.82f), x(0.78f), y(0.82f), strokePaint)
            }
            ScanGlyph.SUPPORT -> {
                // A rounded bubble with a separate tail path hanging from its bottom edge at y
                // 0.70.
                rect.set(x(0.16f), y(0.20f), x(0.84f), y(0.70f))
                canvas.drawRoundRect(rect, side * 0.12f, side * 0.12f, strokePaint)
                path.moveTo(x(0.30f), y(0.70f))
                path.lineTo(x(0.22f), y(0.86f))
                path.lineTo(x(0.46f), y(0.70f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.HOME -> {
                path.moveTo(x(0.18f), y(0.48f))
                path.lineTo(x(0.50f), y(0.18f))
                path.lineTo(x(0.82f), y(0.48f))
                canvas.drawPath(path, strokePaint)
                // Reset so the walls form their own open path. The walls start at y 0.44, slightly
                // below the point where the roof line crosses x 0.26 (about 0.405).
                path.reset()
                path.moveTo(x(0.26f), y(0.44f))
                path.lineTo(x(0.26f), y(0.82f))
                path.lineTo(x(0.74f), y(0.82f))
                path.lineTo(x(0.74f), y(0.44f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.PREV -> {
                // PREV and NEXT mirror each other around x 0.5, each pointing with a single open
                // chevron.
                path.moveTo(x(0.64f), y(0.24f))
                path.lineTo(x(0.36f), y(0.50f))
                path.lineTo(x(0.64f), y(0.76f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.NEXT -> {
                path.moveTo(x(0.36f), y(0.24f))
                path.lineTo(x(0.64f), y(0.50f))
                path.lineTo(x(0.36f), y(0.76f))
                canvas.drawPath(path, strokePaint)
            }
            // This branch is built by layering. Each later shape paints over the earlier ones, so
            // the order of calls decides what shows.
            ScanGlyph.CAMERA_PLUS -> {
                rect.set(x(0.12f), y(0.28f), x(0.84f), y(0.76f))
                // Unlike CAMERA, the body and top bump here are filled, not stroked.
                canvas.drawRoundRect(rect, side * 0.11f, side * 0.11f, fillPaint)
                path.moveTo(x(0.30f), y(0.28f))
                path.lineTo(x(0.36f), y(0.18f))
                path.lineTo(x(0.60f), y(0.18f))
                path.lineTo(x(0.66f), y(0.28f))
                path.close()
                canvas.drawPath(path, fillPaint)
                // Both accent paints are local to this branch and take the shared fill paint's
                // alpha and color filter, so the drawable's alpha and filter reach them too.
                val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = PaperScanTheme.Dark.accentBlue
                    style = Paint.Style.FILL
                    alpha = fillPaint.alpha
                    colorFilter = fillPaint.colorFilter
                }
                canvas.drawCircle(x(0.46f), y(0.52f), side * 0.13f, accentPaint)
                val innerRadius = side * 0.065f
                // The fill disc of radius 0.065 covers the middle of the 0.13 accent disc, leaving
                // an accent ring.
                canvas.drawCircle(x(0.46f), y(0.52f), innerRadius, fillPaint)
                // The badge is an accent disc of radius 0.2 with a fill disc of 0.155 on top,
                // leaving an accent rim 0.045 of the side wide.
                canvas.drawCircle(x(0.76f), y(0.74f), side * 0.2f, accentPaint)
                canvas.drawCircle(x(0.76f), y(0.74f), side * 0.155f, fillPaint)
                val plusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = PaperScanTheme.Dark.accentBlue
                    style = Paint.Style.STROKE
                    // The plus stroke width equals the inner lens radius, with a 2 px floor like
                    // the main stroke.
                    strokeWidth = innerRadius.coerceAtLeast(2f)
                    strokeCap = Paint.Cap.ROUND
                    alpha = fillPaint.alpha
                    colorFilter = fillPaint.colorFilter
                }
                // Both arms reach 0.09 from the badge centre (0.76, 0.74), which stays inside the
                // 0.155 fill disc.
                canvas.drawLine(x(0.76f), y(0.65f), x(0.76f), y(0.83f), plusPaint)
                canvas.drawLine(x(0.67f), y(0.74f), x(0.85f), y(0.74f), plusPaint)
            }
            // The same page outline as PDF, except the fold starts at 0.60 and there are three
            // text lines, the last one shorter.
            ScanGlyph.FILES -> {
                path.moveTo(x(0.24f), y(0.14f))
                path.lineTo(x(0.60f), y(0.14f))
                path.lineTo(x(0.78f), y(0.32f))
                path.lineTo(x(0.78f), y(0.86f))
                path.lineTo(x(0.24f), y(0.86f))
                path.close()
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.36f), y(0.46f), x(0.66f), y(0.46f), strokePaint)
                canvas.drawLine(x(0.36f), y(0.60f), x(0.66f), y(0.60f), strokePaint)
                canvas.drawLine(x(0.36f), y(0.74f), x(0.56f), y(0.74f), strokePaint)
            }
            ScanGlyph.BRAND_SCAN -> {
                // Corner brackets placed at 0.16 and 0.84, a rounded inner rectangle, and a
                // horizontal line crossing the full width at mid-height.
                path.moveTo(x(0.16f), y(0.36f))
                path.lineTo(x(0.16f), y(0.18f))
                path.lineTo(x(0.34f), y(0.18f))
                path.moveTo(x(0.66f), y(0.18f))
                path.lineTo(x(0.84f), y(0.18f))
                path.lineTo(x(0.84f), y(0.36f))
                path.moveTo(x(0.84f), y(0.64f))
                path.lineTo(x(0.84f), y(0.82f))
                path.lineTo(x(0.66f), y(0.82f))
                path.moveTo(x(0.34f), y(0.82f))
                path.lineTo(x(0.16f), y(0.82f))
                path.lineTo(x(0.16f), y(0.64f))
                canvas.drawPath(path, strokePaint)
                rect.set(x(0.32f), y(0.28f), x(0.68f), y(0.72f))
                canvas.drawRoundRect(rect, side * 0.06f, side * 0.06f, strokePaint)
                canvas.drawLine(x(0.14f), y(0.50f), x(0.86f), y(0.50f), strokePaint)
            }
            ScanGlyph.COMBINE -> {
                // A front rounded rectangle plus an open path tracing the left and bottom edges of
                // a second sheet behind it, with a bevel at the lower-left corner. The two lines
                // inside cross at (0.56, 0.44).
                rect.set(x(0.28f), y(0.16f), x(0.84f), y(0.72f))
                canvas.drawRoundRect(rect, side * 0.09f, side * 0.09f, strokePaint)
                path.moveTo(x(0.68f), y(0.84f))
                path.lineTo(x(0.22f), y(0.84f))
                path.lineTo(x(0.16f), y(0.78f))
                path.lineTo(x(0.16f), y(0.32f))
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.56f), y(0.32f), x(0.56f), y(0.56f), strokePaint)
                canvas.drawLine(x(0.44f), y(0.44f), x(0.68f), y(0.44f), strokePaint)
            }
            ScanGlyph.HIGH_SPEED -> {
                rect.set(x(0.28f), y(0.22f), x(0.80f), y(0.84f))
                canvas.drawRoundRect(rect, side * 0.08f, side * 0.08f, strokePaint)
                path.moveTo(x(0.20f), y(0.70f))
                path.lineTo(x(0.20f), y(0.14f))
                path.lineTo(x(0.68f), y(0.14f))
                canvas.drawPath(path, strokePaint)
                // This reset is needed because the bolt below is drawn with fillPaint. Without it,
                // the open L path would also be filled.
                path.reset()
                path.moveTo(x(0.57f), y(0.34f))
                path.lineTo(x(0.43f), y(0.54f))
                path.lineTo(x(0.54f), y(0.54f))
                path.lineTo(x(0.50f), y(0.72f))
                path.lineTo(x(0.65f), y(0.50f))
                path.lineTo(x(0.54f), y(0.50f))
                path.close()
                canvas.drawPath(path, fillPaint)
            }
            ScanGlyph.SCAN_FRAME -> {
                // The same four corner brackets as AUTO_DETECT, with a horizontal line in place of
                // the centre dot.
                path.moveTo(x(0.18f), y(0.36f))
                path.lineTo(x(0.18f), y(0.18f))
                path.lineTo(x(0.36f), y(0.18f))
                path.moveTo(x(0.64f), y(0.18f))
                path.lineTo(x(0.82f), y(0.18f))
                path.lineTo(x(0.82f), y(0.36f))
                path.moveTo(x(0.82f), y(0.64f))
                path.lineTo(x(0.82f), y(0.82f))
                path.lineTo(x(0.64f), y(0.82f))
                path.moveTo(x(0.36f), y(0.82f))
                path.lineTo(x(0.18f), y(0.82f))
                path.lineTo(x(0.18f), y(0.64f))
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.28f), y(0.50f), x(0.72f), y(0.50f), strokePaint)
            }
            ScanGlyph.SELECT_BOX -> {
                rect.set(x(0.18f), y(0.18f), x(0.82f), y(0.82f))
                canvas.drawRoundRect(rect, side * 0.12f, side * 0.12f, strokePaint)
                // The check mark sits inside a rounded square with corner radius 0.12 of the side.
                path.moveTo(x(0.32f), y(0.52f))
                path.lineTo(x(0.45f), y(0.65f))
                path.lineTo(x(0.70f), y(0.37f))
                canvas.drawPath(path, strokePaint)
            }
            ScanGlyph.FOLDER_ADD -> {
                // One closed outline whose step between (0.42, 0.28) and (0.50, 0.36) forms the
                // tab. A plus sign is centred at (0.50, 0.58).
                path.moveTo(x(0.14f), y(0.28f))
                path.lineTo(x(0.42f), y(0.28f))
                path.lineTo(x(0.50f), y(0.36f))
                path.lineTo(x(0.86f), y(0.36f))
                path.lineTo(x(0.86f), y(0.78f))
                path.lineTo(x(0.14f), y(0.78f))
                path.close()
                canvas.drawPath(path, strokePaint)
                canvas.drawLine(x(0.50f), y(0.48f), x(0.50f), y(0.68f), strokePaint)
                canvas.drawLine(x(0.40f), y(0.58f), x(0.60f), y(0.58f), strokePaint)
            }
            ScanGlyph.SORT_LINES -> {
                // Three lines with a shared left edge and lengths of 0.64, 0.44 and 0.24 of the
                // side.
                canvas.drawLine(x(0.18f), y(0.30f), x(0.82f), y(0.30f), strokePaint)
                canvas.drawLine(x(0.18f), y(0.50f), x(0.62f), y(0.50f), strokePaint)
                canvas.drawLine(x(0.18f), y(0.70f), x(0.42f), y(0.70f), strokePaint)
            }
        }
    }

    /**
     * Changes only the two shared paints. Setting Paint.alpha replaces the alpha part of their
     * color.
     */
    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    /**
     * Applied to both shared paints, so strokes and fills are tinted alike. Passing null removes
     * the filter.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    /**
     * Always reports translucent, since the shapes are anti-aliased and leave the rest of the
     * bounds transparent.
     */
    @Deprecated("Deprecated in Android SDK")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
