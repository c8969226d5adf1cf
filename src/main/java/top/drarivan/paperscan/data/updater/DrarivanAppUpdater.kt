/*
 * Checks a remote JSON manifest for a newer build of the app, offers the update in a dialog,
 * downloads the APK, verifies it and hands it to the system package installer. checkForUpdate
 * fetches and compares versions on a worker thread and posts the result to the main thread, where
 * showUpdateDialog can start downloadAndInstall, which downloads on a second worker and ends in
 * launchPackageInstaller. If the app may not yet install packages, the verified file is parked in
 * pendingInstallApk until resumePendingInstall is called after the user returns from the
 * permission screen. Two atomic flags stop checks and downloads from overlapping, and every
 * request goes through openDrarivanConnection, which refuses URLs outside one fixed prefix.
 */
package top.drarivan.paperscan.data.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import top.drarivan.paperscan.core.PaperScanFileProvider

object DrarivanAppUpdater {
    /** Intervalo entre comprobaciones automáticas al abrir la app. */
    private const val STARTUP_THROTTLE_MS = 6L * 60L * 60L * 1000L
    /**
     * Number of request attempts openDrarivanConnection makes; five redirects in a row end in "Too
     * many redirects".
     */
    private const val MAX_REDIRECTS = 5
    /**
     * Prefix that every manifest, download and redirect URL must start with; because the
     * comparison is a plain string prefix, the trailing slash matters.
     */
    private const val ALLOWED_ORIGIN = "https://nordvale.example/"

    /** Fallback si latest.json omite apkUrl. */
    private const val FALLBACK_APK_URL = "https://nordvale.example/paperscan/paperscan.apk"
    /**
     * Manifest location; checkForUpdate appends a timestamp query so each request has a distinct
     * URL.
     */
    private const val LATEST_JSON_URL = "https://nordvale.example/paperscan/latest.json"

    /**
     * Set while a manifest check runs; compareAndSet lets only one check start, and the worker's
     * finally block always clears it.
     */
    private val isChecking = AtomicBoolean(false)

    /**
     * Set for the whole download; checkForUpdate returns early while it is true, and
     * downloadAndInstall clears it in finally.
     */
    private val isDownloading = AtomicBoolean(false)

    /**
     * Written on the main thread after a verified download and read by resumePendingInstall, so it
     * is marked volatile for visibility across threads.
     */
    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * Runs a silent check at most once per throttle window (6 × 60 × 60 × 1000 = 21,600,000 ms),
     * picking English or Spanish text from the device locale.
     */
    fun checkOnStartup(activity: Activity) {
        // The same preferences file and key are written by checkForUpdate after a successful
        // fetch, so failed checks do not reset the window.
        val prefs = activity.getSharedPreferences("paperscan_ota", Context.MODE_PRIVATE)
        val lastCheck = prefs.getLong("last_check_ms", 0L)
        // A missing key reads as 0, so the first launch always checks.
        if (System.currentTimeMillis() - lastCheck < STARTUP_THROTTLE_MS) return
        // Any language code beginning with "en" gets English text; every other locale falls back
        // to Spanish.
        val isEn = Locale.getDefault().language.lowercase(Locale.US).startsWith("en")
        checkForUpdate(activity, silent = true, isEn = isEn)
    }

    /** Continues a downloaded install once the user has allowed installs from this app. */
    fun resumePendingInstall(activity: Activity) {
        // Does nothing unless a verified download is waiting.
        val apk = pendingInstallApk ?: return
        // Drops the pending file if it has gone away or is empty, for example after the cache was
        // cleared.
        if (!apk.isFile || apk.length() <= 0L) {
            pendingInstallApk = null
            return
        }
        // If permission is still not granted, the file stays pending so a later call can try
        // again.
        if (activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallApk = null
            launchPackageInstaller(activity, apk)
        }
    }

    /**
     * Starts an asynchronous manifest check; when silent is true, the "busy", "up to date" and
     * error messages are not shown, but the update dialog still appears if a newer version is
     * found.
     */
    fun checkForUpdate(activity: Activity, silent: Boolean, isEn: Boolean) {
        if (isDownloading.get()) {
            if (!silent) {
                Toast.makeText(
                    activity,
                    if (isEn) "Update download already in progress..." else "Ya hay una descarga de actualización en curso...",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }
        // The flag is claimed only after the download check, so a busy download never leaves
        // isChecking set.
        if (!isChecking.compareAndSet(false, true)) {
            if (!silent) {
                Toast.makeText(
                    activity,
                    if (isEn) "Checking for updates..." else "Buscando actualizaciones...",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }
        // UI work must happen on the main thread, so results from the worker are posted through
        // this handler.
        val mainHandler = Handler(Looper.getMainLooper())
        if (!silent) {
            Toast.makeText(
                activity,
                if (isEn) "Checking nordvale.example for updates..." else "Buscando actualizaciones en nordvale.example...",
                Toast.LENGTH_SHORT,
            ).show()
        }
        Thread {
            try {
                val pm = activity.packageManager
                val pInfo = pm.getPackageInfo(activity.packageName, 0)
                // longVersionCode exists only from API 28 onward; older devices use the deprecated
                // int field.
                val localVerCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode
                }
                // A missing versionName becomes "0.0.<code>", so compareSemver still has digits to
                // compare.
                val localVerName = pInfo.versionName ?: "0.0.$localVerCode"
                // The same User-Agent is sent with the manifest request and later with the APK
                // download.
                val ua = "PaperScan/$localVerName (Android ${Build.VERSION.RELEASE})"
                val cacheBust = System.currentTimeMillis()
                // Example: a check at 1700000000000 ms requests latest.json?t=1700000000000, which
                // keeps caches from returning an old manifest.
                val jsonUrl = "$LATEST_JSON_URL?t=$cacheBust"

                val connection = openDrarivanConnection(
                    url = jsonUrl,
                    userAgent = ua,
                    connectTimeoutMs = 10_000,
                    readTimeoutMs = 10_000,
                )
                // Any failure while reading the status or body disconnects before rethrowing; on
                // success the connection is closed after the body is fully read.
                val rawJson = try {
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode}")
                    }
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use(
                        BufferedReader::readText,
                    )
                } catch (t: Throwable) {
                    connection.disconnect()
                    throw t
                }
                connection.disconnect()

                // The throttle timestamp is written only after a 2xx response was read; a manifest
                // that then fails to parse still counts as a check.
                activity.getSharedPreferences("paperscan_ota", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_check_ms", System.currentTimeMillis())
                    .apply()

                val jsonObject = JSONObject(rawJson)
                // Reads "versionCode", or "version" if it is absent, with 0 as the default; a
                // manifest without either never reports an update.
                val remoteCode = jsonObject.optInt("versionCode", jsonObject.optInt("version", 0))
                val remoteName = jsonObject.optString("versionName", "0.0.$remoteCode")
                val remoteSize = jsonObject.optString("size", "")
                // The digest is normalised to lowercase so it can be compared directly with the
                // hex string produced in downloadAndInstall.
                val remoteSha256 = jsonObject.optString("sha256", "").trim().lowercase(Locale.US)
                val apkUrl = jsonObject.optString(
                    "apkUrl",
                    FALLBACK_APK_URL,
                ).trim()
                val changelog = jsonObject.optString("changelog", "").trim()

                // The build number decides first; version names break a tie. Example: local 12
                // "1.4.0" against remote 12 "1.4.1" is an update, while remote 11 is never one.
                val hasUpdate = when {
                    remoteCode > localVerCode -> true
                    remoteCode == localVerCode -> compareSemver(remoteName, localVerName) > 0
                    else -> false
                }

                // The activity may have finished while the network call ran, so the UI step checks
                // its state first.
                mainHandler.post {
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    if (hasUpdate) {
                        showUpdateDialog(
                            activity = activity,
                            localName = localVerName,
                            remoteName = remoteName,
                            remoteSize = remoteSize,
                            remoteSha256 = remoteSha256,
                            apkUrl = apkUrl,
                            changelog = changelog,
                            userAgent = ua,
                            isEn = isEn,
                        )
                    } else if (!silent) {
                        AlertDialog.Builder(activity)
                            .setTitle(if (isEn) "PaperScan is up to date" else "PaperScan está actualizado")
                            .setMessage(
                                if (isEn) {
                                    "You already have the latest version (v$localVerName, build $localVerCode)."
                                } else {
                                    "Ya tienes la versión más reciente (v$localVerName, compilación $localVerCode)."
                                },
                            )
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Errors, including JSON parse failures, are reported only to a user who asked for
                // the check; silent checks fail quietly.
                if (!silent) {
                    mainHandler.post {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            Toast.makeText(
                                activity,
                                (if (isEn) "Could not check updates: " else "No se pudo verificar actualizaciones: ") +
                                    (e.message ?: "network"),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            } finally {
                // Runs on every path, so a failed check never blocks later ones.
                isChecking.set(false)
            }
        }.start()
    }

    /**
     * Builds a localized summary with the new and installed versions, the size only when the
     * manifest gave one, and the changelog after a blank line.
     */
    private fun showUpdateDialog(
        activity: Activity,
        localName: String,
        remoteName: String,
        remoteSize: String,
        remoteSha256: String,
        apkUrl: String,
        changelog: String,
        userAgent: String,
        isEn: Boolean,
    ) {
        val message = buildString {
            if (isEn) {
                append("New version available: v").append(remoteName)
                if (remoteSize.isNotEmpty()) append(" (").append(remoteSize).append(")")
                append("\nInstalled: v").append(localName)
            } else {
                append("Nueva versión disponible: v").append(remoteName)
                if (remoteSize.isNotEmpty()) append(" (").append(remoteSize).append(")")
                append("\nInstalada: v").append(localName)
            }
            if (changelog.isNotEmpty()) {
                append("\n\n").append(changelog)
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(if (isEn) "PaperScan Update" else "Actualización de PaperScan")
            .setMessage(message)
            .setNegativeButton(if (isEn) "Later" else "Después", null)
            .setPositiveButton(if (isEn) "Download & Install" else "Descargar e instalar") { _, _ ->
                downloadAndInstall(activity, apkUrl, remoteSha256, remoteName, userAgent, isEn)
            }
            .show()
    }

    /**
     * Downloads the APK to the cache with a progress dialog, checks its leading bytes and SHA-256
     * against the manifest, and either installs it or asks for install permission.
     */
    private fun downloadAndInstall(
        activity: Activity,
        apkUrl: String,
        expectedSha256: String,
        remoteName: String,
        userAgent: String,
        isEn: Boolean,
    ) {
        // A second tap while a download is running does nothing.
        if (!isDownloading.compareAndSet(false, true)) return
        // Set by the dialog's Cancel button and polled between reads; the loop then throws
        // "CANCELLED", which the catch block treats as a silent exit.
        val cancelRequested = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        // 20 dp converted to pixels, e.g. 60 px at density 3.0, with half that at the bottom.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
        }
        val statusText = TextView(activity).apply {
            text = if (isEn) "Downloading PaperScan v$remoteName..." else "Descargando PaperScan v$remoteName..."
            textSize = 14f
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
        }
        root.addView(statusText)
        root.addView(progressBar)

        // The dialog is not cancelable, so Cancel is the only way to stop the download from the
        // UI.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (isEn) "Updating PaperScan" else "Actualizando PaperScan")
            .setView(root)
            .setCancelable(false)
            .setNegativeButton(if (isEn) "Cancel" else "Cancelar") { _, _ ->
                cancelRequested.set(true)
            }
            .create()
        dialog.show()

        // The file is written under a temporary name and renamed only after verification, so
        // paperscan-update.apk is never a partial or unverified file.
        Thread {
            val updateDir = File(activity.cacheDir, "updates").apply { mkdirs() }
            val apkFile = File(updateDir, "paperscan-update.apk")
            val partialFile = File(updateDir, ".paperscan-update.tmp")
            var connection: HttpURLConnection? = null
            try {
                // Checked before any network access; an invalid URL fails with "Blocked origin".
                if (!apkUrl.startsWith(ALLOWED_ORIGIN)) {
                    throw IOException("Blocked origin")
                }
                // Requires exactly 64 lowercase hex characters, so a manifest without "sha256"
                // cannot be installed.
                if (!expectedSha256.matches(Regex("[0-9a-f]{64}"))) {
                    throw IOException("Missing or invalid SHA-256")
                }
                connection = openDrarivanConnection(
                    url = apkUrl,
                    userAgent = userAgent,
                    connectTimeoutMs = 15_000,
                    readTimeoutMs = 30_000,
                )
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var sawZipHeader = false
                // The status is checked after the connection is assigned, so finally still
                // disconnects it.
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                // Returns -1 when the server sends no length; the percentage updates below are
                // then skipped.
                val total = connection.contentLengthLong
                BufferedInputStream(connection.inputStream, 32_768).use { input ->
                    partialFile.outputStream().use { output ->
                        val buffer = ByteArray(16_384)
                        while (true) {
                            if (cancelRequested.get()) {
                                throw IOException("CANCELLED")
                            }
                            val read = input.read(buffer)
                            if (read <= 0) break
                            // Only the first chunk is inspected, and only when it holds at least
                            // four bytes; its leading bytes must match a fixed four-byte
                            // signature.
                            if (downloaded == 0L && read >= 4) {
                                sawZipHeader = buffer[0] == 0x50.toByte() &&
                                    buffer[1] == 0x4B.toByte() &&
                                    buffer[2] == 3.toByte() &&
                                    buffer[3] == 4.toByte()
                            }
                            output.write(buffer, 0, read)
                            // The digest is fed exactly the bytes written to disk, so the hash
                            // covers the saved file.
                            digest.update(buffer, 0, read)
                            downloaded += read
                            if (total > 0) {
                                // Example: 5,000,000 of 20,000,000 bytes gives 25 and "25% (5.00
                                // MB / 20.00 MB)"; coerceIn keeps a server that sends more than it
                                // announced at 100.
                                val pct = ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
                                val mbDone = String.format(Locale.US, "%.2f", downloaded / 1_000_000.0)
                                val mbTotal = String.format(Locale.US, "%.2f", total / 1_000_000.0)
                                mainHandler.post {
                                    progressBar.progress = pct
                                    statusText.text = "$pct% ($mbDone MB / $mbTotal MB)"
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // Both checks run after the stream is closed; on failure the temporary file is
                // deleted before the error is raised.
                if (!sawZipHeader) {
                    partialFile.delete()
                    throw IOException("Invalid APK header")
                }

                // Each byte is formatted as two lowercase hex digits, giving the same 64-character
                // form as the manifest value.
                val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                if (actualSha256 != expectedSha256) {
                    partialFile.delete()
                    throw IOException("SHA-256 mismatch")
                }

                // The old APK is removed first because renameTo may fail when the target exists; a
                // copy-and-delete handles any remaining rename failure.
                if (apkFile.exists()) apkFile.delete()
                if (!partialFile.renameTo(apkFile)) {
                    partialFile.copyTo(apkFile, overwrite = true)
                    partialFile.delete()
                }

                // The dialog is dismissed inside runCatching because the window may already be
                // gone if the activity ended.
                mainHandler.post {
                    runCatching { dialog.dismiss() }
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    // Without install permission, the file is kept pending and the per-app
                    // settings screen opens; resumePendingInstall finishes the job when the user
                    // returns.
                    if (!activity.packageManager.canRequestPackageInstalls()) {
                        pendingInstallApk = apkFile
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                        Toast.makeText(
                            activity,
                            if (isEn) {
                                "Allow installs from PaperScan, then return."
                            } else {
                                "Permite instalar desde PaperScan y vuelve atrás."
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                        return@post
                    }
                    launchPackageInstaller(activity, apkFile)
                }
            } catch (e: Exception) {
                // Covers cancellation, network errors and failed checks alike; a complete verified
                // file has already been renamed, so it is not affected.
                partialFile.delete()
                // A user-initiated cancel shows no toast; the Cancel button has already closed the
                // dialog.
                if (e.message != "CANCELLED") {
                    mainHandler.post {
                        runCatching { dialog.dismiss() }
                        Toast.makeText(
                            activity,
                            (if (isEn) "Download failed: " else "Error al descargar: ") + (e.message ?: "error"),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } finally {
                // Runs on every path, so another download can start after a failure or cancel.
                connection?.disconnect()
                isDownloading.set(false)
            }
        }.start()
    }

    /**
     * Shares the APK through the app's FileProvider as a content URI, since installers cannot read
     * files in the app cache by path.
     */
    private fun launchPackageInstaller(activity: Activity, apkFile: File) {
        val uri = PaperScanFileProvider.getUriForFile(activity, apkFile)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Putting the URI in ClipData as well as in data lets the read-grant flag apply to it.
            clipData = ClipData.newRawUri(apkFile.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Read access is also granted directly to every activity that resolves the intent.
        grantToHandlers(activity, installIntent, uri)
        // If nothing handles ACTION_VIEW for the APK type, ACTION_INSTALL_PACKAGE is tried; a
        // failure of that second start is not caught here.
        try {
            activity.startActivity(installIntent)
        } catch (e: ActivityNotFoundException) {
            val fallback = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                clipData = ClipData.newRawUri(apkFile.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            grantToHandlers(activity, fallback, uri)
            activity.startActivity(fallback)
        }
    }

    /**
     * Grants read access on the URI to each package that can handle the intent, using the
     * flags-object query from API 33 onward.
     */
    private fun grantToHandlers(activity: Activity, intent: Intent, uri: Uri) {
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(intent, 0)
        }
        // Entries without activityInfo are skipped, and a grant that throws is ignored so the
        // remaining handlers still get access.
        handlers.forEach { resolveInfo ->
            val pkg = resolveInfo.activityInfo?.packageName ?: return@forEach
            runCatching { activity.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    /** Conexión HTTPS solo hacia el origen permitido (redirecciones manuales). */
    private fun openDrarivanConnection(
        url: String,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        // Each pass makes one request; a non-redirect response is returned still open and must be
        // disconnected by the caller.
        var current = url
        repeat(MAX_REDIRECTS) {
            if (!current.startsWith(ALLOWED_ORIGIN)) {
                throw IOException("Refused non-Nordvale URL")
            }
            // Automatic redirects are turned off so each hop's Location can be checked against the
            // allowed prefix before it is followed.
            val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "application/json,application/octet-stream,*/*")
            }
            val code = connection.responseCode
            // Any other status, including errors, is returned to the caller, which checks for 2xx
            // itself.
            if (code !in listOf(301, 302, 303, 307, 308)) {
                return connection
            }
            val location = connection.getHeaderField("Location")
                ?: throw IOException("Missing redirect Location")
            connection.disconnect()
            // Relative Location values are resolved against the current URL, so "/paperscan/a.apk"
            // keeps the same scheme and host.
            current = URL(URL(current), location).toString()
        }
        // Reached only when every attempt returned a redirect status.
        throw IOException("Too many redirects")
    }

    /**
     * Compares dot-separated versions numerically, padding the shorter one with zeros and
     * returning the sign of the first difference.
     */
    private fun compareSemver(a: String, b: String): Int {
        // Non-digits are removed from each part and an empty part counts as 0, so "1.2-beta" reads
        // as [1, 2].
        val aParts = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val bParts = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        // Example: "1.2.10" against "1.2.9" returns positive at index 2, and "1.2" against "1.2.0"
        // returns 0.
        for (index in 0 until maxOf(aParts.size, bParts.size)) {
            val aValue = aParts.getOrElse(index) { 0 }
            val bValue = bParts.getOrElse(index) { 0 }
            if (aValue != bValue) return aValue.compareTo(bValue)
        }
        return 0
    }
}
