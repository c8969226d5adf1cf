/*
 * Preferences: theme, language, default filter, default PDF quality and edge auto-detection, each
 * stored at once in PaperScanPreferences and shown straight away (a new palette or a new
 * ScanStrings), then the about section.
 */
package top.drarivan.paperscan.ui

import android.view.View
import android.widget.ScrollView
import android.widget.Switch
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter
import top.drarivan.paperscan.domain.model.ThemeMode

/**
 * Each chip writes its preference at once; there is no separate save step, and leaving the screen
 * keeps every change.
 */
class SettingsScreen(private val activity: MainActivity) : Screen {

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        val prefs = activity.preferences
        val body = kit.column(16f)
        // Each section appends a bold accent heading and a sideways-scrolling row of the given
        // chips to the body.
        fun section(title: String, vararg choices: View) {
            body.addView(kit.text(title, 14f, kit.palette.accentBlue, bold = true).apply { setPadding(0, kit.dp(16f), 0, kit.dp(8f)) })
            body.addView(kit.scrollingRow(*choices))
        }
        section(s.themeLabel, *listOf(ThemeMode.LIGHT to s.themeLight, ThemeMode.DARK to s.themeDark, ThemeMode.SYSTEM to s.themeSystem)
            .map { (mode, label) ->
                kit.chip(label, prefs.themeMode == mode) {
                    // The theme is stored first, then applyAppearance is called, and only then is
                    // the screen rebuilt, so it picks up the new palette.
                    prefs.themeMode = mode
                    activity.applyAppearance()
                    activity.render()
                }
            }.toTypedArray())
        // In demo mode the language set by demoConfig is the one shown as selected, although a tap
        // still stores the user's choice in the preferences.
        val language = if (activity.demoConfig.enabled) activity.demoConfig.language else prefs.language
        section(s.languageLabel, *listOf(AppLanguage.SYSTEM to s.themeSystem, AppLanguage.EN to "English", AppLanguage.ES to "Español")
            .map { (lang, label) ->
                kit.chip(label, language == lang) {
                    prefs.language = lang
                    // No render is called here; the screen's update after a language change is
                    // left to languageChanged.
                    activity.languageChanged(lang)
                }
            }.toTypedArray())
        // The default filter is also what FilterScreen starts with when it cannot find its page.
        section(s.defaultFilterLabel, *ScanFilter.entries.map { f ->
            kit.chip(s.filterLabel(f), prefs.defaultFilter == f) { prefs.defaultFilter = f; activity.render() }
        }.toTypedArray())
        section(s.defaultQualityLabel, *PdfQuality.entries.map { q ->
            kit.chip(s.qualityLabel(q), prefs.defaultQuality == q) { prefs.defaultQuality = q; activity.render() }
        }.toTypedArray())
        body.addView(Switch(activity).apply {
            text = s.autoDetectLabel
            setTextColor(kit.palette.textPrimary)
            isChecked = prefs.autoDetectEdges
            // The switch stores the preference without a rebuild, since the Switch already shows
            // the new state.
            setOnCheckedChangeListener { _, checked -> prefs.autoDetectEdges = checked }
            setPadding(0, kit.dp(20f), 0, kit.dp(8f))
        })
        body.addView(kit.text(s.engineSection, 14f, kit.palette.accentBlue, bold = true).apply { setPadding(0, kit.dp(16f), 0, kit.dp(8f)) })
        body.addView(kit.text(s.engineDesc, 13f, kit.palette.textSecondary))
        return kit.column().apply {
            addView(kit.topBar(s.settingsTitle, kit.iconButton(ScanGlyph.BACK, s.tabHome) { activity.back() }))
            addView(ScrollView(activity).apply { addView(body) }, kit.fill())
        }
    }
}
