/*
 * The app's only activity. It creates PaperScanPreferences, DocumentStorage and DocumentRepository
 * once, reads the demo extras, loads the stored (or demo) documents and keeps a back stack of
 * Screens whose top one fills the window. Outside demo mode it sends the heartbeat and checks for
 * updates at start, and it resumes a pending install whenever it comes back. Slow work runs on one
 * background thread through runAsync, whose result returns to the main thread.
 */
package top.drarivan.paperscan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import top.drarivan.paperscan.ads.PaperScanPresence
import top.drarivan.paperscan.data.demo.DemoLaunchConfig
import top.drarivan.paperscan.data.repository.DocumentRepository
import top.drarivan.paperscan.data.storage.DocumentStorage
import top.drarivan.paperscan.data.storage.PaperScanPreferences
import top.drarivan.paperscan.data.updater.DrarivanAppUpdater
import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.CapturedPageDraft
import top.drarivan.paperscan.domain.model.DemoScene
import top.drarivan.paperscan.domain.model.ScannedPage
import top.drarivan.paperscan.domain.model.ThemeMode
import top.drarivan.paperscan.ui.CameraScreen
import top.drarivan.paperscan.ui.CropScreen
import top.drarivan.paperscan.ui.DocumentScreen
import top.drarivan.paperscan.ui.FilterScreen
import top.drarivan.paperscan.ui.LibraryScreen
import top.drarivan.paperscan.ui.PaperScanTheme
import top.drarivan.paperscan.ui.ReviewScreen
import top.drarivan.paperscan.ui.ScanStrings
import top.drarivan.paperscan.ui.Screen
import top.drarivan.paperscan.ui.ScreenKit
import top.drarivan.paperscan.ui.SettingsScreen

/**
 * Services and appearance are lateinit and are assigned only in onCreate and applyAppearance.
 * Screens therefore read them through the activity, and applyAppearance sets strings and kit
 * before the first Screen is constructed.
 */
class MainActivity : Activity() {
    lateinit var preferences: PaperScanPreferences
        private set
    lateinit var storage: DocumentStorage
        private set
    lateinit var repository: DocumentRepository
        private set
    lateinit var strings: ScanStrings
        private set
    lateinit var kit: ScreenKit
        private set
    var demoConfig = DemoLaunchConfig()
        private set

    /**
     * The bottom entry is the LibraryScreen pushed in onCreate. back, backToLibrary and
     * showDocument pop only while more than one entry remains, so that entry is never removed and
     * last() never fails.
     */
    private val stack = ArrayList<Screen>()
    /**
     * There is one thread, so runAsync jobs run one after another in the order they were
     * submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The document an import adds to, or null for a new one; kept until the picker answers. */
    private var importTargetDocId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PaperScanPreferences(this)
        storage = DocumentStorage(this)
        repository = DocumentRepository(this, storage, preferences)
        // Without the demo extra, enabled is false; lang and scene go through fromCode and
        // fromKey.
        demoConfig = DemoLaunchConfig(
            enabled = intent.getBooleanExtra("demo", false),
            language = AppLanguage.fromCode(intent.getStringExtra("lang")),
            scene = DemoScene.fromKey(intent.getStringExtra("scene")),
        )
        // Must run before loadDemo below, which reads strings.isEn, and before any screen is
        // built.
        applyAppearance()
        stack += LibraryScreen(this)
        if (demoConfig.enabled) {
            repository.loadDemo(strings.isEn)
            val doc = repository.getDocuments().firstOrNull()
            val page = doc?.pages?.firstOrNull()
            // Each scene stacks screens over the library so back walks down through them. With no
            // demo document or page, CROP and FILTERS leave the library alone on top.
            when (demoConfig.scene) {
                DemoScene.LIBRARY -> Unit
                // CROP gives [Library, Document, Crop], so back from the crop returns to the
                // document and then to the library.
                DemoScene.CROP -> if (page != null) stack += listOf(DocumentScreen(this, doc.id), CropScreen.forPage(this, doc.id, page.id))
                DemoScene.FILTERS -> if (page != null) stack += listOf(DocumentScreen(this, doc.id), FilterScreen(this, doc.id, page.id))
                DemoScene.SETTINGS -> stack += SettingsScreen(this)
            }
        } else {
            repository.loadInitial()
            if (preferences.launchToCamera) stack += CameraScreen(this, null, autoCapture = false)
            PaperScanPresence.notifyActive(this)
            DrarivanAppUpdater.checkOnStartup(this)
        }
        // Only builds the view; the top screen's onResume comes from the activity's own onResume,
        // which follows onCreate.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return, before the top screen resumes; for CameraScreen that resume
        // reopens the camera.
        DrarivanAppUpdater.resumePendingInstall(this)
        stack.lastOrNull()?.onResume()
    }

    override fun onPause() {
        stack.lastOrNull()?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Queued jobs may still finish after this; runAsync drops their results once isDestroyed
        // is true.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * The back key goes through back(), so with only the library left it finishes the activity.
     */
    @Deprecated("Framework back handling; this activity targets SDK 34")
    override fun onBackPressed() = back()

    /** Language and colours for the stored settings (the demo's language in demo mode). */
    fun applyAppearance() {
        val language = if (demoConfig.enabled) demoConfig.language else preferences.language
        strings = ScanStrings.forLanguage(language)
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val palette = when (preferences.themeMode) {
            ThemeMode.LIGHT -> PaperScanTheme.Light
            ThemeMode.DARK -> PaperScanTheme.Dark
            ThemeMode.SYSTEM -> if (night) PaperScanTheme.Dark else PaperScanTheme.Light
        }
        kit = ScreenKit(this, palette)
        window.statusBarColor = palette.topBar
        window.navigationBarColor = palette.bg
    }

    /** Settings changed: the demo's language follows the new choice too. */
    fun languageChanged(language: AppLanguage) {
        // In demo mode the language is read from demoConfig, not from the preferences, so it has
        // to be updated here or the change would not show.
        if (demoConfig.enabled) demoConfig = demoConfig.copy(language = language)
        applyAppearance()
        render()
    }

    /**
     * The old top pauses before the new one is pushed, and the new screen's view exists before its
     * onResume runs.
     */
    fun open(screen: Screen) {
        stack.lastOrNull()?.onPause()
        stack += screen
        render()
        screen.onResume()
    }

    fun back() {
        if (stack.size <= 1) {
            finish()
            return
        }
        // With more than one screen, this pops and pauses the top, rebuilds the view for the one
        // beneath, then resumes it.
        stack.removeAt(stack.lastIndex).onPause()
        render()
        stack.last().onResume()
    }

    /** Drops screens down to the library. */
    fun backToLibrary() {
        // Every popped screen is paused; the library is rebuilt but gets no onResume call.
        while (stack.size > 1) stack.removeAt(stack.lastIndex).onPause()
        render()
    }

    /** After an ingest: back down to that document's screen, or to the library and into it. */
    fun showDocument(docId: String) {
        // Example: with [Library, Document(A), Camera, Review] and docId A, Review and Camera are
        // popped and Document(A) is re-rendered. With docId B, everything down to Library is
        // popped and a new DocumentScreen(B) is opened.
        while (stack.size > 1 && (stack.last() as? DocumentScreen)?.docId != docId) stack.removeAt(stack.lastIndex).onPause()
        if ((stack.last() as? DocumentScreen)?.docId == docId) render() else open(DocumentScreen(this, docId))
    }

    fun render() {
        val screen = stack.lastOrNull() ?: return
        // Every render builds a new view tree; a root without its own background gets the
        // palette's bg.
        setContentView(screen.build().apply { if (background == null) setBackgroundColor(kit.palette.bg) })
    }

    fun <T> runAsync(work: () -> T, done: (T) -> Unit) {
        worker.execute {
            // Any exception from work is caught here. On failure done is never called and the
            // actionFailed toast shows instead; a null result still reaches done, so callers check
            // for it.
            val result = runCatching(work)
            mainHandler.post {
                if (isDestroyed) return@post
                result.fold(done) { toast(strings.actionFailed) }
            }
        }
    }

    /** The page [pageId] of document [docId] as the repository holds it now, or null. */
    fun page(docId: String, pageId: String): ScannedPage? =
        repository.getDocument(docId)?.pages?.firstOrNull { it.id == pageId }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** Opens the system picker for photos; the result goes to importUrisAsDrafts and the review. */
    fun startImport(targetDocId: String?) {
        // Kept in a field because the picker's answer arrives later, in onActivityResult.
        importTargetDocId = targetDocId
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(Intent.createChooser(pick, strings.drawerGallery), REQUEST_IMPORT)
    }

    @Deprecated("Framework result delivery")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, a cancelled picker and an answer without data.
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // Several picks arrive as clipData and one as data. Three photos give three URIs, and no
        // URI at all gives an empty list.
        val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        // Read before the async step, so a later startImport cannot change the target of this
        // import.
        val target = importTargetDocId
        runAsync({ repository.importUrisAsDrafts(uris) }) { drafts -> review(drafts, target) }
    }

    /** Shows the drafts one by one on the crop screen, then ingests them. */
    fun review(drafts: List<CapturedPageDraft>, targetDocId: String?) {
        // An empty draft list shows the failure toast instead of opening a review.
        if (drafts.isEmpty()) toast(strings.actionFailed) else open(ReviewScreen(this, drafts, targetDocId))
    }

    fun openCamera(targetDocId: String?, autoCapture: Boolean) = open(CameraScreen(this, targetDocId, autoCapture))

    fun hasCameraPermission() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission() = requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the answer, the top screen is rebuilt and resumed. CameraScreen then either
        // shows the preview and opens the camera, or shows the permission prompt again.
        if (requestCode == REQUEST_CAMERA) {
            render()
            stack.lastOrNull()?.onResume()
        }
    }

    fun openSupport() {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PaperScanPresence.SUPPORT_URL))) }
    }

    fun checkForUpdates() = DrarivanAppUpdater.checkForUpdate(this, silent = false, isEn = strings.isEn)

    companion object {
        const val REQUEST_IMPORT = 41
        const val REQUEST_CAMERA = 42
    }
}
