/*
 * Shows a page bitmap aspect-fitted in the view and records freehand strokes drawn over it. Touch
 * points are stored as fractions of the fitted rectangle imgRect, so strokes stay aligned when the
 * view is resized. livePoints holds the gesture in progress and is drawn every frame; on up or
 * cancel it becomes a PageStroke in strokes. Eraser strokes are simply wide white strokes.
 * getStrokes, undo and clearAll let callers read and edit the committed list.
 */
package top.drarivan.paperscan.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.min
import top.drarivan.paperscan.domain.model.PageStroke

/**
 * スキャン済みページの上にペンで線を描き込むビュー。
 * Bitmap を aspect-fit で表示し、タッチ軌跡を正規化座標で収集する。
 */
class DrawingCanvasView(
    context: Context,
) : View(context) {

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            computeRect()
            invalidate()
        }

    /** true = 消しゴムモード（白で塗る）、false = ペンモード */
    var isEraserMode: Boolean = false

    /** ペンモード時のストローク色（ARGB int） */
    var strokeColor: Int = Color.rgb(0x14, 0x73, 0xE6)

    /**
     * Committed strokes in drawing order; undo removes the most recent one.
     */
    private val strokes   = ArrayList<PageStroke>()
    /**
     * Holds only the current gesture's points. It is cleared on every down and after each commit.
     */
    private val livePoints = ArrayList<Pair<Float, Float>>()
    private val imgRect   = RectF()
    private val path      = Path()
    private val bmpPaint  = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeCap   = Paint.Cap.ROUND
        strokeJoin  = Paint.Join.ROUND
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun getStrokes(): List<PageStroke> = strokes.toList()

    fun undo() {
        if (strokes.isNotEmpty()) { strokes.removeAt(strokes.lastIndex); invalidate() }
    }

    fun clearAll() {
        strokes.clear(); livePoints.clear(); invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computeRect()
    }

    /**
     * Uses the same aspect-fit rule as CropQuadView but with 12dp of padding. It returns early
     * while the view or bitmap has zero size.
     */
    private fun computeRect() {
        val bmp = bitmap ?: return
        if (width <= 0 || height <= 0 || bmp.width <= 0 || bmp.height <= 0) return
        val pad    = 12f * resources.displayMetrics.density
        val availW = (width  - pad * 2).coerceAtLeast(1f)
        val availH = (height - pad * 2).coerceAtLeast(1f)
        val scale  = min(availW / bmp.width, availH / bmp.height)
        val w = bmp.width  * scale; val h = bmp.height * scale
        val l = (width  - w) * 0.5f; val t = (height - h) * 0.5f
        imgRect.set(l, t, l + w, t + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#111111"))
        val bmp = bitmap ?: return
        if (imgRect.isEmpty) computeRect()
        if (imgRect.isEmpty) return

        canvas.drawBitmap(bmp, null, imgRect, bmpPaint)

        for (st in strokes)                    drawStroke(canvas, st)
        // The in-progress gesture uses the same color and width rules as the commit, so the line
        // looks the same before and after release.
        if (livePoints.size >= 2)              drawStroke(canvas, PageStroke(
            livePoints, isEraserMode,
            if (isEraserMode) Color.WHITE else strokeColor,
            if (isEraserMode) 0.036f else 0.009f,   // 消しゴム: 3.6%幅、ペン: 0.9%幅
        ))
    }

    private fun drawStroke(canvas: Canvas, st: PageStroke) {
        // Strokes with a single point are skipped, matching the commit rule of at least two
        // points.
        if (st.points.size < 2) return
        strokePaint.color       = st.colorInt
        // Width is a fraction of the displayed image width. On a 900px-wide image, a pen at 0.009
        // draws about 8.1px and the eraser at 0.036 about 32.4px.
        strokePaint.strokeWidth = st.widthNorm * imgRect.width()
        path.reset()
        path.moveTo(
            imgRect.left + st.points[0].first  * imgRect.width(),
            imgRect.top  + st.points[0].second * imgRect.height(),
        )
        for (i in 1 until st.points.size)
            path.lineTo(
                imgRect.left + st.points[i].first  * imgRect.width(),
                imgRect.top  + st.points[i].second * imgRect.height(),
            )
        canvas.drawPath(path, strokePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (imgRect.isEmpty) return false
        // Points are clamped to 0..1, so dragging outside the image draws along its border.
        val nx = ((event.x - imgRect.left) / imgRect.width()).coerceIn(0f, 1f)
        val ny = ((event.y - imgRect.top)  / imgRect.height()).coerceIn(0f, 1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                livePoints.clear()
                livePoints.add(nx to ny)
                // 親Viewによるタッチのインターセプトを阻止
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                livePoints.add(nx to ny)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A tap with no move has only one point and is discarded.
                if (livePoints.size >= 2)
                    // toList copies the points, because livePoints is cleared and reused right
                    // after.
                    strokes.add(PageStroke(
                        livePoints.toList(), isEraserMode,
                        if (isEraserMode) Color.WHITE else strokeColor,
                        if (isEraserMode) 0.036f else 0.009f
                    ))
                livePoints.clear()
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
