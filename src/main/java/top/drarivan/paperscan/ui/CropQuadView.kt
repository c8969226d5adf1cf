/*
 * Displays a bitmap fitted inside the view and lets the user drag a four-corner crop quad over it.
 * The quad is kept in coordinates normalized to the fitted image rectangle imgRect, which
 * computeImageRect derives whenever the bitmap or the view size changes. cornerPts and midPts turn
 * the quad into view pixels, and both drawing and hit testing use them. A touch-down picks the
 * nearest corner or edge midpoint into activeHandle, moves rewrite quad and report it through
 * onQuadChanged, and up or cancel clear the handle. While a handle is active, onDraw also draws a
 * magnifying loupe.
 */
package top.drarivan.paperscan.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min
import top.drarivan.paperscan.domain.model.NormalizedQuad

/**
 * Bitmap 全体を表示しつつ、4隅ドラッグで任意の四角形を編集できる View。
 */
class CropQuadView(
    context: Context,
) : View(context) {

    /**
     * Setting a bitmap recomputes the fitted rectangle before redrawing, so quad fractions map
     * onto the new image size.
     */
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            computeImageRect()
            invalidate()
        }

    /**
     * Corners are fractions of imgRect width and height. Assigning this only redraws;
     * onQuadChanged fires only from touch drags.
     */
    var quad: NormalizedQuad = NormalizedQuad.DEFAULT
        set(value) { field = value; invalidate() }

    /**
     * Invoked after every drag move with the updated quad, not on down or up.
     */
    var onQuadChanged: ((NormalizedQuad) -> Unit)? = null

    private val imgRect = RectF()
    private val maskPath = Path()
    private val quadPath = Path()
    private val loupePath = Path()
    private val loupeMatrix = Matrix()
    /**
     * -1 means no drag. The value also picks which handle gets the active fill and whether the
     * loupe is drawn.
     */
    private var activeHandle = -1  // 0-3: コーナー, 4-7: 辺中点
    /**
     * Previous touch position in view pixels. Only edge handles use it, to move two corners by the
     * incremental delta.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Pixels per dp, used to scale padding, radii and stroke widths.
     */
    private val dp = resources.displayMetrics.density

    private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(138, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2175C8")
        style = Paint.Style.STROKE
        strokeWidth = dp * 2.6f
        strokeJoin = Paint.Join.ROUND
    }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 255, 255, 255)
        style = Paint.Style.FILL
    }
    private val handleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1473E6")
        style = Paint.Style.STROKE
        strokeWidth = dp * 2.6f
    }
    private val activeHandleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2680EB")
        style = Paint.Style.FILL
    }
    private val loupeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#141414")
        style = Paint.Style.FILL
    }
    private val loupeRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2680EB")
        style = Paint.Style.STROKE
        strokeWidth = dp * 3f
    }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2680EB")
        style = Paint.Style.STROKE
        strokeWidth = dp * 1.6f
    }
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computeImageRect()
    }

    /**
     * Aspect-fit: the bitmap is scaled by the smaller ratio so that it fits inside the view minus
     * 18dp of padding per side, then centered. Example: a 1000x2000 bitmap in a 1080x1920 view at
     * density 3 has pad 54 and available area 972x1812. The scale is min(0.972, 0.906) = 0.906,
     * which gives 906x1812 placed at left 87, top 54. If any size is still zero, it returns early
     * and imgRect stays as it was.
     */
    private fun computeImageRect() {
        val bmp = bitmap ?: return
        if (width <= 0 || height <= 0 || bmp.width <= 0 || bmp.height <= 0) return
        val pad = 18f * dp
        val availW = (width - pad * 2).coerceAtLeast(1f)
        val availH = (height - pad * 2).coerceAtLeast(1f)
        val scale = min(availW / bmp.width, availH / bmp.height)
        val w = bmp.width * scale
        val h = bmp.height * scale
        val l = (width - w) * 0.5f
        val t = (height - h) * 0.5f
        imgRect.set(l, t, l + w, t + h)
    }

    /**
     * Returns x,y pairs in the order TL, TR, BR, BL. Handle indices 0-3 and midPts both rely on
     * this order.
     */
    private fun cornerPts(): FloatArray {
        val l = imgRect.left; val t = imgRect.top
        val w = imgRect.width(); val h = imgRect.height()
        return floatArrayOf(
            l + quad.tlX * w, t + quad.tlY * h,
            l + quad.trX * w, t + quad.trY * h,
            l + quad.brX * w, t + quad.brY * h,
            l + quad.blX * w, t + quad.blY * h,
        )
    }

    /**
     * Midpoint i lies on the edge from corner i to corner (i+1)%4. This is why handle 4+i moves
     * exactly those two corners in onTouchEvent.
     */
    private fun midPts(c: FloatArray) = floatArrayOf(
        (c[0] + c[2]) * 0.5f, (c[1] + c[3]) * 0.5f,  // TL-TR
        (c[2] + c[4]) * 0.5f, (c[3] + c[5]) * 0.5f,  // TR-BR
        (c[4] + c[6]) * 0.5f, (c[5] + c[7]) * 0.5f,  // BR-BL
        (c[6] + c[0]) * 0.5f, (c[7] + c[1]) * 0.5f,  // BL-TL
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 背景
        canvas.drawColor(Color.parseColor("#0F0F0F"))
        val bmp = bitmap ?: return
        // Retries the layout in case the bitmap arrived before the view had a size.
        if (imgRect.isEmpty) computeImageRect()
        if (imgRect.isEmpty) return

        canvas.drawBitmap(bmp, null, imgRect, bmpPaint)

        val c = cornerPts()

        // クロップ外を暗くするマスク（imgRect内、クワッド外）
        quadPath.reset()
        quadPath.moveTo(c[0], c[1]); quadPath.lineTo(c[2], c[3])
        quadPath.lineTo(c[4], c[5]); quadPath.lineTo(c[6], c[7]); quadPath.close()
        // An even-odd fill of the image rectangle plus the quad darkens only the part of the image
        // outside the quad. The quad area is covered twice and so stays clear.
        maskPath.reset()
        maskPath.fillType = Path.FillType.EVEN_ODD
        maskPath.addRect(imgRect, Path.Direction.CW)
        maskPath.addPath(quadPath)
        canvas.drawPath(maskPath, scrimPaint)

        // 境界線
        canvas.drawPath(quadPath, edgePaint)

        // 辺中点ハンドル
        val mid = midPts(c)
        val midR = 7.5f * dp
        for (i in 0..3) {
            val mx = mid[i * 2]; val my = mid[i * 2 + 1]
            // Midpoint handles are drawn first, so corner circles paint over them where they
            // overlap.
            canvas.drawCircle(mx, my, midR, if (activeHandle == i + 4) activeHandleFill else handleFill)
            canvas.drawCircle(mx, my, midR, handleStroke)
        }

        // コーナーハンドル
        val cr = 11.5f * dp
        for (i in 0..3) {
            val cx = c[i * 2]; val cy = c[i * 2 + 1]
            canvas.drawCircle(cx, cy, cr, if (activeHandle == i) activeHandleFill else handleFill)
            canvas.drawCircle(cx, cy, cr, handleStroke)
        }

        // ルーペ（ドラッグ中のみ）: Bitmap を拡大表示
        if (activeHandle in 0..7) {
            val hx: Float; val hy: Float
            if (activeHandle < 4) {
                hx = c[activeHandle * 2]; hy = c[activeHandle * 2 + 1]
            } else {
                val mi = activeHandle - 4
                hx = mid[mi * 2]; hy = mid[mi * 2 + 1]
            }
            val rr = 54f * dp
            val margin = 18f * dp
            // The loupe sits at the top of the view, on the horizontal side opposite the handle
            // being dragged.
            val lx = if (hx < width * 0.5f) width - margin - rr else margin + rr
            val ly = margin + rr
            canvas.drawCircle(lx, ly, rr, loupeBgPaint)
            canvas.save()
            loupePath.reset()
            loupePath.addCircle(lx, ly, rr - 2f * dp, Path.Direction.CW)
            // Clips slightly inside the ring so the magnified bitmap stays in the circle. The
            // restore below drops the clip before the crosshair and ring are drawn.
            canvas.clipPath(loupePath)
            // Bitmapのフルビューでのスケールを計算し、タッチ位置が中心になるようシフト
            val relX = (hx - imgRect.left) / imgRect.width()
            val relY = (hy - imgRect.top) / imgRect.height()
            val dispX = relX * bmp.width
            val dispY = relY * bmp.height
            val scaleMag = imgRect.width() / bmp.width  // フルビュー時の表示倍率
            val mag = scaleMag * 2.2f  // 表示倍率の 2.2 倍
            loupeMatrix.reset()
            loupeMatrix.postTranslate(-dispX, -dispY)
            loupeMatrix.postScale(mag, mag)
            loupeMatrix.postTranslate(lx, ly)
            canvas.drawBitmap(bmp, loupeMatrix, bmpPaint)
            canvas.restore()
            val cs = 12f * dp
            canvas.drawLine(lx - cs, ly, lx + cs, ly, crossPaint)
            canvas.drawLine(lx, ly - cs, lx, ly + cs, crossPaint)
            canvas.drawCircle(lx, ly, rr, loupeRingPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are ignored until an image rectangle exists, since normalization divides by its
        // size.
        if (imgRect.isEmpty) return false
        val handleRadius = 40f * dp
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = cornerPts()
                val mid = midPts(c)
                // The hit radius is 40dp. Corners take priority: midpoints are searched only when
                // no corner is in range, and bestDist carries over so the nearest one in range
                // wins.
                var best = -1; var bestDist = handleRadius
                for (i in 0..3) {
                    val d = hypot(event.x - c[i * 2], event.y - c[i * 2 + 1])
                    if (d < bestDist) { best = i; bestDist = d }
                }
                if (best == -1) {
                    for (i in 0..3) {
                        val d = hypot(event.x - mid[i * 2], event.y - mid[i * 2 + 1])
                        if (d < bestDist) { best = i + 4; bestDist = d }
                    }
                }
                activeHandle = best
                lastTouchX = event.x; lastTouchY = event.y
                // The parent is blocked from intercepting only when a handle is grabbed. Returning
                // false on a miss means the rest of that gesture is not delivered here.
                parent?.requestDisallowInterceptTouchEvent(best != -1)
                invalidate()
                return best != -1
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeHandle == -1) return false
                // Corner handles jump to the absolute finger position, clamped to 0.01–0.99.
                // Example: a touch 50px left of imgRect gives a negative fraction, which becomes
                // 0.01.
                val nx = ((event.x - imgRect.left) / imgRect.width()).coerceIn(0.01f, 0.99f)
                val ny = ((event.y - imgRect.top) / imgRect.height()).coerceIn(0.01f, 0.99f)
                // Edge handles instead add the delta since the previous event to both corners of
                // that edge.
                val dx = (event.x - lastTouchX) / imgRect.width()
                val dy = (event.y - lastTouchY) / imgRect.height()
                lastTouchX = event.x; lastTouchY = event.y
                quad = when (activeHandle) {
                    0 -> quad.withCorner(0, nx, ny)
                    1 -> quad.withCorner(1, nx, ny)
                    2 -> quad.withCorner(2, nx, ny)
                    3 -> quad.withCorner(3, nx, ny)
                    4 -> quad.withCorner(0, quad.tlX + dx, quad.tlY + dy)
                             .withCorner(1, quad.trX + dx, quad.trY + dy)
                    5 -> quad.withCorner(1, quad.trX + dx, quad.trY + dy)
                             .withCorner(2, quad.brX + dx, quad.brY + dy)
                    6 -> quad.withCorner(2, quad.brX + dx, quad.brY + dy)
                             .withCorner(3, quad.blX + dx, quad.blY + dy)
                    else -> quad.withCorner(3, quad.blX + dx, quad.blY + dy)
                                .withCorner(0, quad.tlX + dx, quad.tlY + dy)
                }
                // The listener receives the new quad after each move event.
                onQuadChanged?.invoke(quad)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Clearing the handle removes the highlight and the loupe on the next redraw.
                activeHandle = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
