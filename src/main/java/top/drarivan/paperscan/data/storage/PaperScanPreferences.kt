/*
 * Keeps user settings in a private SharedPreferences file, with one typed property per setting.
 * Enum settings are stored as their key, code or native number and mapped back through the enums'
 * lookup functions. Each setter commits with apply(), which writes asynchronously.
 */
package top.drarivan.paperscan.data.storage

import android.content.Context
import android.content.SharedPreferences
import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ThemeMode

class PaperScanPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("paperscan_prefs", Context.MODE_PRIVATE)

    /**
     * When no value is stored, the default is DARK. Whatever string is stored is passed to fromKey
     * unchanged.
     */
    var themeMode: ThemeMode
        get() = ThemeMode.fromKey(prefs.getString("theme_mode", ThemeMode.DARK.key))
        set(value) { prefs.edit().putString("theme_mode", value.key).apply() }

    var language: AppLanguage
        get() = AppLanguage.fromCode(prefs.getString("app_lang", AppLanguage.SYSTEM.code))
        set(value) { prefs.edit().putString("app_lang", value.code).apply() }

    /**
     * Stored as the same native code DocumentStorage writes for each page, with MAGIC_COLOR as the
     * default.
     */
    var defaultFilter: ScanFilter
        get() = ScanFilter.fromCode(prefs.getInt("default_filter", ScanFilter.MAGIC_COLOR.nativeCode))
        set(value) { prefs.edit().putInt("default_filter", value.nativeCode).apply() }

    var defaultQuality: PdfQuality
        get() = PdfQuality.fromLevel(prefs.getInt("default_quality", PdfQuality.BALANCED.nativeLevel))
        set(value) { prefs.edit().putInt("default_quality", value.nativeLevel).apply() }

    /**
     * Defaults to true when unset, unlike launchToCamera, which defaults to false.
     */
    var autoDetectEdges: Boolean
        get() = prefs.getBoolean("auto_detect_edges", true)
        set(value) { prefs.edit().putBoolean("auto_detect_edges", value).apply() }

    var launchToCamera: Boolean
        get() = prefs.getBoolean("launch_to_camera", false)
        set(value) { prefs.edit().putBoolean("launch_to_camera", value).apply() }
}
