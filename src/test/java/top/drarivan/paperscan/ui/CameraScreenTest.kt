/*
 * The camera screen on Robolectric's ShadowCamera: the permission step, live detection on NV21
 * frames of a drawn sheet, capture modes, flash, manual and auto capture, and the hand-off to the
 * review and ingestDrafts; the camera is released on pause.
 */
package top.drarivan.paperscan.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import top.drarivan.paperscan.AppDriver
import top.drarivan.paperscan.AppDriver.tap
import top.drarivan.paperscan.AppDriver.texts
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.data.repository.DocumentRepositoryTest.Companion.deskPhoto
import top.drarivan.paperscan.domain.model.CaptureMode
import top.drarivan.paperscan.domain.model.NormalizedQuad

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

    /**
     * Registers camera 0 as back-facing with a sensor orientation of 90, so frames arrive in
     * landscape and must be turned upright.
     */
    private fun addBackCamera() = ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
        facing = Camera.CameraInfo.CAMERA_FACING_BACK
        orientation = 90
    })

    /** Creates the preview surface and returns the screen with its opened camera. */
    private fun startPreview(activity: MainActivity): CameraScreen {
        val surface = AppDriver.views(activity.window.decorView).first { it is SurfaceView } as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Copying the callback list before calling surfaceCreated lets callbacks be added or
        // removed during the loop without disturbing it.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The camera screen registers itself as a holder callback, and there must be exactly one.
        val screen = holder.callbacks.filterIsInstance<CameraScreen>().single()
        assertTrue(shadowOf(screen.camera).isPreviewing)
        return screen
    }

    /** An NV21 frame of a sheet on a dark desk, drawn in the sensor's landscape orientation. */
    private fun sheetFrame(camera: Camera, sheet: Boolean = true): ByteArray {
        val size = camera.parameters.previewSize
        val photo = if (sheet) deskPhoto(size.width, size.height, NormalizedQuad(0.2f, 0.1f, 0.8f, 0.12f, 0.78f, 0.9f, 0.22f, 0.88f))
        else deskPhoto(size.width, size.height, NormalizedQuad(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        // NV21 has a full-size Y plane followed by a half-size chroma plane; setting every byte to
        // 128 first leaves the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val p = photo.getPixel(x, y)
            // Luma from weights 299, 587 and 114 per thousand: the sheet's rgb(236, 234, 228)
            // gives 233 and the desk's rgb(28, 34, 40) gives 32.
            frame[y * size.width + x] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
        }
        return frame
    }

    @Test
    fun shutterThenDoneGivesAFlattenedPageWithTheModesFilter() {
        addBackCamera()
        val controller = AppDriver.launch(lang = "en")
        val activity = controller.get()
        val s = activity.strings
        tap(activity, s.fabCreateScan)
        // Without the permission, the screen first shows a rationale together with an option to
        // import a photo.
        assertTrue(s.cameraPermTitle in texts(activity))
        assertTrue(s.importPhotoBtn in texts(activity))
        tap(activity, s.cameraPermBtn)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The result is delivered by hand because Robolectric does not call back after a
        // permission request.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val screen = startPreview(activity)
        val camera = screen.camera!!
        // A frame of desk only keeps the "looking" status, and the frame with a sheet switches it
        // to "detected".
        shadowOf(camera).invokePreviewCallback(sheetFrame(camera, sheet = false))
        assertTrue(s.lookingForDoc in texts(activity))
        shadowOf(camera).invokePreviewCallback(sheetFrame(camera))
        assertTrue(s.docDetected in texts(activity))

        val params = camera.parameters
        // The flash modes must be set on the parameters and written back to the camera before the
        // flash button has anything to switch between.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF)
        camera.parameters = params
        tap(activity, s.flashAuto)
        // One tap on the label showing auto moves the flash to on.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.parameters.flashMode)

        tap(activity, "Form")
        tap(activity, s.fabCreateScan)
        tap(activity, s.retake)
        tap(activity, s.fabCreateScan)
        // The Done button shows the number of captured pages; this one is the second capture,
        // since the first was dropped by retake.
        tap(activity, "${s.done} (1)")
        // Leaving the camera for the review releases the camera before the page is saved.
        assertTrue(shadowOf(camera).isReleased)
        tap(activity, s.done)

        val doc = activity.repository.getDocuments().single()
        val page = doc.pages.single()
        // The page takes the default filter of the mode chosen before capture.
        assertEquals(CaptureMode.FORM.defaultFilter, page.filter)
        assertTrue(page.quad.confidence >= 0.25f)
        // Turned upright, the sheet's 0.6 of the sensor's width is its height and its 0.78 of the
        // sensor's height is its width (the whole frame would give width / height).
        val size = camera.parameters.previewSize
        assertEquals(0.6f * size.width / (0.78f * size.height), page.heightPx.toFloat() / page.widthPx, 0.06f)
        val flat = SafeImageDecoder.decodeFileBounded(page.processedPath, 4000, false)!!
        // OR-ing with BLACK sets alpha to 0xFF, so the equality checks only that red, green and
        // blue are all 255 near the bottom-left corner.
        assertEquals(Color.WHITE, flat.getPixel(3, flat.height - 3) or Color.BLACK)
        // After saving, the page indicator shows one page of one.
        assertTrue("1 / 1" in texts(activity))
    }

    @Test
    fun autoCaptureTakesThePageAfterAFewDetectionsAndPauseReleasesTheCamera() {
        addBackCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = AppDriver.launch(lang = "es")
        val activity = controller.get()
        val s = activity.strings
        tap(activity, s.fabHighSpeed)
        // High-speed mode turns auto capture on, and its status is shown.
        assertTrue(s.autoCaptureOn in texts(activity))
        val camera = startPreview(activity).camera!!
        // One frame short of AUTO_CAPTURE_FRAMES, no capture happens yet and the review's retake
        // control is absent.
        repeat(CameraScreen.AUTO_CAPTURE_FRAMES - 1) { shadowOf(camera).invokePreviewCallback(sheetFrame(camera)) }
        assertTrue(s.retake !in texts(activity))
        // The next detection reaches the count, and the page is taken without pressing the
        // shutter.
        shadowOf(camera).invokePreviewCallback(sheetFrame(camera))
        AppDriver.settle(activity)
        assertTrue(s.retake in texts(activity))
        assertTrue(s.keepScanning in texts(activity))
        controller.pause()
        // Pausing the activity releases the camera.
        assertTrue(shadowOf(camera).isReleased)
    }
}
