/*
 * Settings stored and shown at once and after a restart, and the update check, download, install
 * hand-off and heartbeat against the stand-in in stubs/update-server, which this test starts and
 * stops itself.
 */
package top.drarivan.paperscan.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.Switch
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import top.drarivan.paperscan.AppDriver
import top.drarivan.paperscan.AppDriver.tap
import top.drarivan.paperscan.AppDriver.texts
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.core.PaperScanFileProvider
import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ThemeMode

/**
 * Robolectric tests for the settings screen and the update flow, both driven through AppDriver.
 * The settings test taps each preference by its Spanish label, checks the stored preferences and
 * the background colour of the root content view, relaunches to see them kept, then checks that
 * the SYSTEM theme follows a night qualifier. The update test runs UpdateServer.java in its own
 * JVM through startServer, pumps the main looper with waitFor while the app's background work
 * talks to it, and reads the heartbeat log that the server writes in serverDir. stopServer ends
 * any server process after each test.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdatesTest {
    /**
     * Read from a system property; the !! fails every test in the class if it is unset.
     */
    private val serverDir = File(System.getProperty("paperscan.updateServer.dir")!!)
    private var server: Process? = null

    /**
     * Ends any running server and waits for it to exit before starting the next, so the new one
     * can take the same port.
     */
    private fun startServer(versionCode: Int, versionName: String) {
        server?.destroy()
        server?.waitFor()
        // Runs the server on the same JVM as the tests, launching the .java source directly by a
        // path relative to the working directory.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/update-server/UpdateServer.java", serverDir.path,
            System.getProperty("paperscan.resourceApk"), "$versionCode", versionName)
            .redirectErrorStream(true).start()
        // Blocks until the server's first output line; stderr is merged into stdout, so a startup
        // exception becomes that line and shows in the failed assertion.
        val ready = server!!.inputStream.bufferedReader().readLine()
        assertTrue("stand-in did not start: $ready", ready?.contains("ready") == true)
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor(10, TimeUnit.SECONDS)
    }

    /**
     * The first child of the content view must have a ColorDrawable background, or the cast
     * throws.
     */
    private fun background(activity: MainActivity) = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        .getChildAt(0).background as ColorDrawable).color

    @Test
    fun eachSettingIsStoredShownAndKept() {
        val controller = AppDriver.launch()
        val activity = controller.get()
        tap(activity, activity.strings.drawerHome)
        tap(activity, activity.strings.drawerSettings)
        // After switching to Español the screen is in Spanish, so the later taps use Spanish
        // labels.
        tap(activity, "Español")
        assertTrue("Preferencias" in texts(activity))
        tap(activity, "Claro")
        assertEquals(PaperScanTheme.Light.bg, background(activity))
        tap(activity, "Grises")
        tap(activity, "Alta HD")
        (AppDriver.find(activity, "Detectar bordes automáticamente") as Switch).isChecked = false
        val prefs = activity.preferences
        // Checks all five preferences in one list, so a failure shows every value at once.
        assertEquals(listOf(AppLanguage.ES, ThemeMode.LIGHT, ScanFilter.GRAYSCALE, PdfQuality.HIGH, false),
            listOf(prefs.language, prefs.themeMode, prefs.defaultFilter, prefs.defaultQuality, prefs.autoDetectEdges))
        controller.pause().stop().destroy()

        val again = AppDriver.launch().get()
        // The relaunch sets no language, so Spanish text here shows the choice was stored.
        assertTrue("No tiene ninguna digitalización" in texts(again))
        assertEquals(PaperScanTheme.Light.bg, background(again))
        // Sets SYSTEM and adds the night qualifier, so the fresh launch must pick the dark
        // background.
        again.preferences.themeMode = ThemeMode.SYSTEM
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(PaperScanTheme.Dark.bg, background(AppDriver.launch().get()))
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each round so that work posted from
     * background threads, such as dialogs, gets run.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun updateIsOfferedDownloadedCheckedAndInstalledAndHeartbeatSent() {
        // Clears the previous log so the single-line check below counts only this run's heartbeat.
        File(serverDir, "heartbeats.log").delete()
        // Offers versionCode 2 and name 1.1.0, above the installed build 1, so the start-up check
        // finds an update.
        startServer(2, "1.1.0")
        val context = RuntimeEnvironment.getApplication()
        val controller = AppDriver.launch(lang = "en")
        val activity = controller.get()
        // The silent start-up check finds the update on its own.
        waitFor("start-up update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The check's worker clears its busy flag just after posting the dialog.
        Thread.sleep(300)
        waitFor("heartbeat") { File(serverDir, "heartbeats.log").isFile }
        val beat = File(serverDir, "heartbeats.log").readLines().single()
        // The heartbeat body must name the package and the installed versionCode 1.
        assertTrue(beat.contains("\"package\":\"top.drarivan.paperscan\"") && beat.contains("\"versionCode\":1"))

        tap(activity, activity.strings.drawerHome)
        tap(activity, activity.strings.drawerUpdates)
        // Waits for the dialog with this title and not just any showing dialog, since the latest
        // dialog may be another one.
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == "PaperScan Update" } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, message.contains("v1.1.0") && message.contains("Installed: v1.0.0") && message.contains("build 2"))
        // The positive button starts the download; installs from unknown sources are not yet
        // allowed, so the app opens that settings page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var settings: Intent? = null
        waitFor("unknown-sources settings") { shadowOf(activity).nextStartedActivity?.let { settings = it }; settings != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings!!.action)
        val apk = File(activity.cacheDir, "updates/paperscan-update.apk")
        // The downloaded file must match the APK the server was given, byte for byte.
        assertTrue(apk.readBytes().contentEquals(File(System.getProperty("paperscan.resourceApk")).readBytes()))

        // After permission is granted, pausing and resuming the activity makes the app go on to
        // the install, which it starts as a VIEW of the APK through the FileProvider authority.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(PaperScanFileProvider.AUTHORITY, install.data!!.authority)

        // Within 12 hours no second heartbeat; with the same version the check says up to date.
        controller.pause().stop().destroy()
        // Now reports versionCode 1, equal to the installed build, so the manual check must say up
        // to date.
        startServer(1, "1.0.0")
        val second = AppDriver.launch(lang = "en").get()
        tap(second, second.strings.drawerHome)
        tap(second, second.strings.drawerUpdates)
        waitFor("up-to-date dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "PaperScan is up to date" } == true }
        // Still one line, so the relaunch sent no second heartbeat, while the stored last_ping_ms
        // is nonzero.
        assertEquals(1, File(serverDir, "heartbeats.log").readLines().size)
        assertFalse(context.getSharedPreferences("paperscan_hb", Context.MODE_PRIVATE).getLong("last_ping_ms", 0L) == 0L)
    }
}
