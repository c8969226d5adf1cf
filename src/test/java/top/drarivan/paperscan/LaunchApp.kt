/*
 * The start command's launcher, left out of the normal test run (its name is no *Test): builds
 * MainActivity under Robolectric with the demo flag, language and scene from PAPERSCAN_DEMO,
 * PAPERSCAN_LANG and PAPERSCAN_SCENE, saves a PNG of its window to target/screen.png and prints
 * the texts on screen.
 */
package top.drarivan.paperscan

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val env = System.getenv()
        val activity = AppDriver.launch(
            demo = env["PAPERSCAN_DEMO"].toBoolean(),
            lang = env["PAPERSCAN_LANG"],
            scene = env["PAPERSCAN_SCENE"],
        ).get()
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/screen.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PaperScan started; screenshot: ${out.absolutePath}")
        AppDriver.texts(activity).forEach { println("  $it") }
    }
}
