/*
 * The camera scan screen on android.hardware.Camera: a SurfaceView preview, live edge detection
 * on each NV21 frame's Y plane, capture modes, flash, manual and auto capture, then retake, keep
 * scanning or done, which hands the drafts to the review and ingestDrafts. Without the CAMERA
 * permission it asks for it and offers the photo import instead. The camera is opened in onResume
 * and released in onPause.
 */
package top.drarivan.paperscan.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.nio.ByteBuffer
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.CaptureMode
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.NormalizedQuad

/**
 * Preview frames reach onPreviewFrame on the main thread, because the camera is opened from
 * onResume there. So frame, lastQuad and detectedInRow are written and read on that one thread,
 * including by capture.
 */
@Suppress("DEPRECATION")
class CameraScreen(
    private val activity: MainActivity,
    private val targetDocId: String?,
    private var autoCapture: Boolean,
) : Screen, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null before onResume opens it and after onPause releases it; every use here checks for null.
     */
    var camera: Camera? = null
        private set
    /**
     * The chosen camera's sensor orientation in degrees, used for the display, the detector and
     * the rotation of a capture.
     */
    private var orientation = 0
    /**
     * Set while the surface exists. The preview starts once both holder and camera are present,
     * from whichever of onResume or surfaceCreated comes second.
     */
    private var holder: SurfaceHolder? = null
    var mode = CaptureMode.DOCUMENT
    private var flashMode = Camera.Parameters.FLASH_MODE_AUTO
    private val drafts = ArrayList<CapturedPageDraft>()
    /**
     * True right after a capture. The controls then switch to retake, keep scanning and done, and
     * auto capture waits.
     */
    private var justCaptured = false

    /**
     * The latest full NV21 frame, with its size; capture converts it, so nothing is captured
     * before the first frame arrives.
     */
    private var frame: ByteArray? = null
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * A direct buffer for the Y plane, reused while it holds at least width × height bytes.
     */
    private var yPlane: ByteBuffer? = null
    private var lastQuad = NormalizedQuad.DEFAULT
    /**
     * Counts consecutive frames with confidence at least MIN_CONFIDENCE; any weaker frame resets
     * it to 0.
     */
    private var detectedInRow = 0
    private var status: TextView? = null

    override fun build(): View {
        // The viewfinder is dark whatever the theme, so its controls take the dark palette.
        val kit = ScreenKit(activity, PaperScanTheme.Dark)
        val s = activity.strings
        // Without the permission, the screen offers the request, the photo import for the same
        // target, and cancel; no camera is opened.
        if (!activity.hasCameraPermission()) {
            return kit.column(24f).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(kit.palette.bg)
                addView(kit.text(s.cameraPermTitle, 18f, bold = true).apply { gravity = Gravity.CENTER })
                addView(kit.button(s.cameraPermBtn, ScanGlyph.CAMERA, primary = true) { activity.requestCameraPermission() }, spaced(kit))
                addView(kit.button(s.importPhotoBtn, ScanGlyph.GALLERY) { activity.startImport(targetDocId) }, spaced(kit))
                addView(kit.button(s.cancel) { activity.back() }, spaced(kit))
            }
        }
        val overlay = kit.column().apply {
            addView(kit.topBar(
                s.modeLabel(mode),
                kit.iconButton(ScanGlyph.CLOSE, s.cancel) { activity.back() },
                kit.iconButton(flashGlyph(), flashLabel()) { cycleFlash() },
                kit.chip(if (autoCapture) s.autoCaptureOn else s.autoCaptureOff, autoCapture) {
                    autoCapture = !autoCapture
                    activity.render()
                },
            ).apply { setBackgroundColor(Color.argb(150, 0, 0, 0)) })
            // Starts from the last frame's result, so a re-render keeps the current message.
            status = kit.text(if (lastQuad.confidence >= MIN_CONFIDENCE) s.docDetected else s.lookingForDoc, 14f, Color.WHITE).apply {
                gravity = Gravity.CENTER
                setPadding(0, kit.dp(8f), 0, kit.dp(8f))
            }
            addView(status)
            addView(View(activity), kit.fill())
            if (justCaptured) {
                // Retake drops the newest draft. Keep scanning only clears justCaptured, which
                // re-enables the shutter and auto capture.
                addView(kit.scrollingRow(
                    kit.button(s.retake, ScanGlyph.BACK) { drafts.removeAt(drafts.lastIndex); justCaptured = false; activity.render() },
                    kit.button(s.keepScanning, ScanGlyph.CAMERA_PLUS) { justCaptured = false; activity.render() },
                    kit.button("${s.done} (${drafts.size})", ScanGlyph.CHECK, primary = true) { finish() },
                ))
            } else {
                // Switching mode re-renders; the mode sets the title and the filter of the next
                // capture.
                addView(kit.scrollingRow(*CaptureMode.entries.map { m ->
                    kit.chip(s.modeLabel(m), m == mode) { mode = m; activity.render() }
                }.toTypedArray()))
                addView(kit.row().apply {
                    gravity = Gravity.CENTER
                    if (drafts.isNotEmpty()) addView(kit.button("${s.done} (${drafts.size})", ScanGlyph.CHECK) { finish() }, kit.gap())
                    addView(kit.iconButton(ScanGlyph.SCAN_FRAME, s.fabCreateScan) { capture() }.apply {
                        setImageDrawable(kit.icon(ScanGlyph.SCAN_FRAME, PaperScanTheme.Light.accentBlue))
                        background = PaperScanTheme.circle(Color.WHITE, kit.palette.accentBlue, kit.dp(4f))
                    }, LinearLayout.LayoutParams(kit.dp(72f), kit.dp(72f)))
                })
            }
            setPadding(0, 0, 0, kit.dp(16f))
        }
        // The SurfaceView sits under the overlay. Each render adds a new one, whose surfaceCreated
        // starts the preview on it.
        return FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(SurfaceView(activity).apply { holder.addCallback(this@CameraScreen) })
            addView(overlay)
        }
    }

    private fun spaced(kit: ScreenKit) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = kit.dp(16f) }

    override fun onResume() {
        if (camera != null || !activity.hasCameraPermission()) return
        val infos = List(Camera.getNumberOfCameras()) { id -> Camera.CameraInfo().also { Camera.getCameraInfo(id, it) } }
        if (infos.isEmpty()) return
        // Prefers the first back-facing camera; with none, indexOfFirst gives -1, which is raised
        // to camera 0. Example: front at 0 and back at 1 picks 1.
        val id = infos.indexOfFirst { it.facing == Camera.CameraInfo.CAMERA_FACING_BACK }.coerceAtLeast(0)
        // If opening fails, the camera stays null and the screen shows no preview.
        val cam = runCatching { Camera.open(id) }.getOrNull() ?: return
        orientation = infos[id].orientation
        runCatching {
            val params = cam.parameters
            // Picks the largest preview area with width at most 1920: among 3840×2160, 1920×1080
            // and 1280×720 it picks 1920×1080. A failure here keeps the camera's default size.
            params.supportedPreviewSizes?.filter { it.width <= 1920 }?.maxByOrNull { it.width * it.height }
                ?.let { params.setPreviewSize(it.width, it.height) }
            cam.parameters = params
            cam.setDisplayOrientation(orientation)
        }
        camera = cam
        applyFlash()
        holder?.let { startPreview(it) }
    }

    override fun onPause() {
        camera?.let {
            // The callback is cleared before stop and release, so no frame is delivered for a
            // released camera. Setting camera to null lets the next onResume reopen it.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.holder = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.holder = null
        camera?.stopPreview()
    }

    private fun startPreview(holder: SurfaceHolder) {
        val cam = camera ?: return
        // Errors from the camera are ignored, leaving no preview.
        runCatching {
            cam.setPreviewDisplay(holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
        }
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val size = runCatching { cam?.parameters?.previewSize }.getOrNull() ?: return
        val w = size.width
        val h = size.height
        // NV21 needs width × height luma bytes plus half that again for chroma. For 1280×720 that
        // is 921,600 + 460,800 = 1,382,400 bytes; shorter buffers are skipped.
        if (data == null || data.size < w * h * 3 / 2) return
        frame = data
        frameWidth = w
        frameHeight = h
        val buffer = yPlane?.takeIf { it.capacity() >= w * h } ?: ByteBuffer.allocateDirect(w * h).also { yPlane = it }
        buffer.clear()
        buffer.put(data, 0, w * h)
        buffer.rewind()
        lastQuad = NativeScanBridge.detectQuadFromY(buffer, w, h, w, 1, orientation)
        val detected = lastQuad.confidence >= MIN_CONFIDENCE
        status?.text = if (detected) activity.strings.docDetected else activity.strings.lookingForDoc
        detectedInRow = if (detected) detectedInRow + 1 else 0
        // Example: confidences 0.3, 0.5 and 0.4 capture on the third frame, while a 0.2 in between
        // restarts the count. justCaptured then stops further captures until keep scanning or
        // retake.
        if (autoCapture && !justCaptured && detectedInRow >= AUTO_CAPTURE_FRAMES) capture()
    }

    /** The latest preview frame, upright, becomes a draft with the detected quad and the mode's filter. */
    fun capture() {
        val data = frame ?: return
        // Rotated by the sensor orientation so the draft is upright: a 1280×720 frame at 90
        // becomes 720×1280.
        val upright = SafeImageDecoder.rotateBitmap(nv21ToBitmap(data, frameWidth, frameHeight), orientation)
        // A weak detection is not kept; the draft gets the default quad for the crop review.
        val quad = if (lastQuad.confidence >= MIN_CONFIDENCE) lastQuad else NormalizedQuad.DEFAULT
        drafts += CapturedPageDraft(upright, quad, 0, mode.defaultFilter)
        detectedInRow = 0
        justCaptured = true
        activity.render()
    }

    private fun finish() {
        // A copy goes to the review, so later retakes here do not change it; with no drafts, done
        // does nothing.
        if (drafts.isNotEmpty()) activity.review(drafts.toList(), targetDocId)
    }

    private fun flashGlyph() = when (flashMode) {
        Camera.Parameters.FLASH_MODE_ON -> ScanGlyph.FLASH_ON
        Camera.Parameters.FLASH_MODE_OFF -> ScanGlyph.FLASH_OFF
        else -> ScanGlyph.FLASH_AUTO
    }

    private fun flashLabel() = when (flashMode) {
        Camera.Parameters.FLASH_MODE_ON -> activity.strings.flashOn
        Camera.Parameters.FLASH_MODE_OFF -> activity.strings.flashOff
        else -> activity.strings.flashAuto
    }

    /**
     * Cycles auto, on, off, auto; the icon follows even where applyFlash cannot set the mode.
     */
    private fun cycleFlash() {
        flashMode = when (flashMode) {
            Camera.Parameters.FLASH_MODE_AUTO -> Camera.Parameters.FLASH_MODE_ON
            Camera.Parameters.FLASH_MODE_ON -> Camera.Parameters.FLASH_MODE_OFF
            else -> Camera.Parameters.FLASH_MODE_AUTO
        }
        applyFlash()
        activity.render()
    }

    /** Sets the flash mode only where the camera lists it. */
    private fun applyFlash() {
        val cam = camera ?: return
        runCatching {
            val params = cam.parameters
            if (params.supportedFlashModes?.contains(flashMode) == true) {
                params.flashMode = flashMode
                cam.parameters = params
            }
        }
    }

    companion object {
        /**
         * A shared threshold for the status text, the auto-capture run and whether a capture keeps
         * the detected quad.
         */
        const val MIN_CONFIDENCE = 0.25f
        const val AUTO_CAPTURE_FRAMES = 3

        /** NV21 (a Y plane, then interleaved V and U at half resolution) to an ARGB bitmap. */
        fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
            val argb = IntArray(width * height)
            val frameSize = width * height
            for (j in 0 until height) {
                // Each chroma row is shared by two luma rows: uvRow starts at frameSize plus (j /
                // 2) × width.
                val uvRow = frameSize + (j shr 1) * width
                for (i in 0 until width) {
                    val y = ((data[j * width + i].toInt() and 0xFF) - 16).coerceAtLeast(0)
                    // Clearing the low bit makes two columns share one V,U pair. Example in a 4×2
                    // frame: frameSize is 8, and pixel (3,1) gives uvRow 8 and uv 10, with V at 10
                    // and U at 11.
                    val uv = uvRow + (i and 1.inv())
                    val v = (data[uv].toInt() and 0xFF) - 128
                    val u = (data[uv + 1].toInt() and 0xFF) - 128
                    val y1192 = 1192 * y
                    // The integer products are shifted right by 10, which divides by 1024, and
                    // clamped to 0..255.
                    val r = ((y1192 + 1634 * v) shr 10).coerceIn(0, 255)
                    val g = ((y1192 - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
                    val b = ((y1192 + 2066 * u) shr 10).coerceIn(0, 255)
                    argb[j * width + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
