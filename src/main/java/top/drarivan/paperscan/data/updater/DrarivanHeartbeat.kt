/*
 * Sends at most one JSON heartbeat every 12 hours over an HTTP POST on a new background thread.
 * The payload holds the package, version, SDK level and a random per-install ID. The throttle
 * check and ID creation run on the caller's thread using SharedPreferences. The last-ping time is
 * stored only after a 2xx response, so a failed attempt leaves the throttle open for the next
 * call; while one request is under way, further calls send nothing.
 */
package top.drarivan.paperscan.data.updater

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Heartbeat silencioso al backend: la app se identifica con un UUID
 * anónimo (generado una vez por instalación) + versión.
 * Throttled a 1 ping / 12h.
 */
object DrarivanHeartbeat {
    private const val ENDPOINT = "https://telemetry.example/api/v1/heartbeat"
    private const val PREF_FILE = "paperscan_hb"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_LAST_PING = "last_ping_ms"
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms; the final Long operand makes the product a Long.
     */
    private const val MIN_INTERVAL_MS = 12 * 60 * 60 * 1000L
    private val sending = AtomicBoolean(false)

    fun pingAsync(ctx: Context) {
        // The background thread uses only the application context, so it keeps no reference to a
        // shorter-lived context that was passed in.
        val app = ctx.applicationContext
        val prefs = app.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // With no stored ping the default is 0, so the difference is huge and the first call
        // always goes ahead.
        if (now - prefs.getLong(KEY_LAST_PING, 0L) < MIN_INTERVAL_MS || !sending.compareAndSet(false, true)) return

        var installId = prefs.getString(KEY_INSTALL_ID, null)
        // The ID is created once and written with apply, and later calls reuse it.
        if (installId == null) {
            installId = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, installId).apply()
        }
        val id = installId

        Thread {
            runCatching {
                val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                // On API 28 and later, longVersionCode is narrowed with toInt, which keeps its low
                // 32 bits.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
                val versionName = pi.versionName ?: "0.0.$versionCode"
                val body = JSONObject()
                    .put("app", "paperscan")
                    .put("package", app.packageName)
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("installId", id)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .toString().toByteArray(Charsets.UTF_8)

                val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "PaperScan/$versionName (Android ${Build.VERSION.RELEASE})")
                }
                try {
                    conn.outputStream.use { it.write(body) }
                    // Only a 2xx status records the time; other statuses and any exception caught
                    // by runCatching leave last_ping_ms unchanged.
                    if (conn.responseCode in 200..299) {
                        prefs.edit().putLong(KEY_LAST_PING, System.currentTimeMillis()).apply()
                    }
                } finally { conn.disconnect() }
            }
            // Sin red / error → no se guarda el ping y se reintentará en la próxima llamada.
            sending.set(false)
        }.start()
    }
}
