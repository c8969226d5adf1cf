/*
 * The library: a top bar with the drawer and search buttons, Home and Files tabs, one row a
 * document (thumbnail, title, pages, size, date, PDF badge, MORE), the empty state, and the scan
 * buttons. Home keeps the repository's newest-first order, Files sorts by title, and a search
 * keeps the documents whose title or OCR preview scores above 0, best first.
 */
package top.drarivan.paperscan.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import top.drarivan.paperscan.MainActivity
import top.drarivan.paperscan.data.engine.NativeScanBridge
import top.drarivan.paperscan.data.engine.SafeImageDecoder
import top.drarivan.paperscan.domain.model.ScannedDocument

/**
 * The tab, search and drawer flags live on the screen object, so they survive every rebuild; only
 * a tap on a tab, a search toggle or a drawer action changes them.
 */
class LibraryScreen(private val activity: MainActivity) : Screen {
    private var filesTab = false
    private var searching = false
    private var query = ""
    private var drawerOpen = false

    /** The documents the current tab and search show, in their order. */
    private fun visibleDocuments(): List<ScannedDocument> {
        // The Files tab orders documents with ScannedDocumentTitleComparator, while Home keeps
        // whatever order getDocuments returns.
        val docs = activity.repository.getDocuments()
        val ordered = if (filesTab) docs.sortedWith(ScannedDocumentTitleComparator()) else docs
        // A blank query, spaces included, skips scoring and shows the whole tab.
        if (query.isBlank()) return ordered
        // Each document scores the higher of its title and OCR preview scores. Only scores above 0
        // are kept, best first, and sortedByDescending is stable, so ties stay in tab order.
        // Example: title 0 and preview 5 gives 5, so the document is kept.
        return ordered
            .map { it to maxOf(NativeScanBridge.fuzzyScore(query, it.title), NativeScanBridge.fuzzyScore(query, it.ocrPreview)) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    override fun build(): View {
        val kit = activity.kit
        val s = activity.strings
        val content = kit.column()
        content.addView(
            kit.topBar(
                s.appName,
                kit.iconButton(ScanGlyph.MENU, s.drawerHome) { drawerOpen = true; activity.render() },
                kit.iconButton(if (searching) ScanGlyph.CLOSE else ScanGlyph.SEARCH, s.searchHint) {
                    // Toggling clears the query both when search opens and when it closes, so a
                    // reopened search starts empty.
                    searching = !searching
                    query = ""
                    activity.render()
                },
            ),
        )
        // The list is created before the search field, so the field's watcher can refill this same
        // list.
        val list = kit.column(12f)
        if (searching) {
            content.addView(EditText(activity).apply {
                hint = s.searchHint
                setSingleLine()
                // The text is set before the watcher is attached, so restoring the query on a
                // rebuild does not trigger an extra refill.
                setText(query)
                setTextColor(kit.palette.textPrimary)
                setHintTextColor(kit.palette.textSecondary)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
                    override fun onTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
                    override fun afterTextChanged(e: Editable?) {
                        query = e?.toString().orEmpty()
                        // Typing refills only the list instead of calling render, which would
                        // rebuild the screen and replace this EditText while the user types.
                        fillList(list)
                    }
                })
            })
        }
        content.addView(kit.row().apply {
            setPadding(kit.dp(12f), kit.dp(8f), kit.dp(12f), 0)
            addView(kit.chip(s.tabHome, !filesTab) { filesTab = false; activity.render() }, kit.gap())
            addView(kit.chip(s.tabFiles, filesTab) { filesTab = true; activity.render() }, kit.gap())
        })
        content.addView(ScrollView(activity).apply { addView(list) }, kit.fill())
        // The list is first filled here; afterwards only the watcher refills it until the next
        // render.
        fillList(list)
        // Two rows, so that each scan button shows whole at a phone's width in either language.
        content.addView(kit.column().apply {
            setPadding(kit.dp(12f), kit.dp(8f), kit.dp(12f), kit.dp(12f))
            addView(kit.row().apply {
                addView(kit.button(s.fabCreateScan, ScanGlyph.CAMERA, primary = true) { activity.openCamera(null, autoCapture = false) }, kit.gap())
                addView(kit.button(s.fabFromPhotos, ScanGlyph.GALLERY) { activity.startImport(null) })
            })
            addView(kit.button(s.fabHighSpeed, ScanGlyph.HIGH_SPEED) { activity.openCamera(null, autoCapture = true) }, kit.gap().apply {
                topMargin = kit.dp(8f)
            })
        })
        return FrameLayout(activity).apply {
            addView(content)
            // The drawer is stacked above the content in the FrameLayout, so it covers the whole
            // screen while it is open.
            if (drawerOpen) addView(drawer())
        }
    }

    private fun fillList(list: LinearLayout) {
        val kit = activity.kit
        val s = activity.strings
        list.removeAllViews()
        // The empty state depends on all documents, not on the visible ones, so a search with no
        // matches shows only the heading with no rows.
        if (activity.repository.getDocuments().isEmpty()) {
            list.gravity = Gravity.CENTER_HORIZONTAL
            list.addView(ImageView(activity).apply {
                setImageDrawable(kit.icon(ScanGlyph.BRAND_SCAN, kit.palette.accentBlue, 72f))
                setPadding(0, kit.dp(48f), 0, kit.dp(16f))
            })
            list.addView(kit.text(s.emptyTitle, 18f, bold = true).apply { gravity = Gravity.CENTER })
            list.addView(kit.text(s.emptySubtitle, 14f, kit.palette.textSecondary).apply { gravity = Gravity.CENTER })
            return
        }
        list.addView(kit.text(if (filesTab) s.filesTitle else s.recentScans, 16f, bold = true).apply {
            setPadding(kit.dp(4f), 0, 0, kit.dp(8f))
        })
        visibleDocuments().forEach { list.addView(row(it)) }
    }

    private fun row(doc: ScannedDocument): View {
        val kit = activity.kit
        val s = activity.strings
        val p = kit.palette
        // A relativeDateOverride takes precedence; otherwise updatedAtMs is formatted as a medium
        // date in English or Spanish, depending on s.isEn.
        val date = doc.relativeDateOverride ?: DateFormat.getDateInstance(
            DateFormat.MEDIUM, if (s.isEn) Locale.ENGLISH else Locale("es"),
        ).format(Date(doc.updatedAtMs))
        val info = kit.column().apply {
            addView(kit.text(doc.title, 16f, bold = true).apply { maxLines = 1 })
            addView(kit.text("${s.pageCount(doc.pages.size)} · ${NativeScanBridge.formatSize(doc.sizeBytes)} · $date", 13f, p.textSecondary))
            addView(kit.text("PDF", 11f, p.badgePdfText, bold = true).apply {
                background = PaperScanTheme.rounded(p.badgePdfBg, 6f, activity)
                setPadding(kit.dp(6f), kit.dp(2f), kit.dp(6f), kit.dp(2f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = kit.dp(4f)
            })
        }
        return kit.row().apply {
            background = PaperScanTheme.rounded(p.surface, 14f, activity, p.hairline, 1f)
            setPadding(kit.dp(10f), kit.dp(10f), kit.dp(6f), kit.dp(10f))
            addView(ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(p.chipBg)
                // The thumbnail comes from the first page; with no pages the bitmap is null and
                // only the chipBg background shows.
                setImageBitmap(doc.pages.firstOrNull()?.let { SafeImageDecoder.decodeFileBounded(it.processedPath, 240, false) })
            }, LinearLayout.LayoutParams(kit.dp(56f), kit.dp(72f)).apply { marginEnd = kit.dp(12f) })
            addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(kit.iconButton(ScanGlyph.MORE, s.modify) {
                // withModify is true here, and a deleted document only re-renders the library,
                // since this screen stays current.
                DocumentActions(activity).showMenu(doc, withModify = true, onChanged = activity::render, onDeleted = activity::render)
            })
            // Tapping anywhere on the row outside the MORE button opens that document.
            setOnClickListener { activity.open(DocumentScreen(activity, doc.id)) }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = kit.dp(10f)
            }
        }
    }

    private fun drawer(): View {
        val kit = activity.kit
        val s = activity.strings
        fun item(glyph: ScanGlyph, label: String, action: () -> Unit) = kit.text(label, 15f).apply {
            setCompoundDrawablesWithIntrinsicBounds(kit.icon(glyph), null, null, null)
            compoundDrawablePadding = kit.dp(16f)
            setPadding(kit.dp(20f), kit.dp(14f), kit.dp(20f), kit.dp(14f))
            // Each drawer item first closes the drawer and re-renders, then runs its action, so a
            // screen opened by the action is not covered by the drawer.
            setOnClickListener {
                drawerOpen = false
                activity.render()
                action()
            }
        }
        val panel = kit.column().apply {
            setBackgroundColor(kit.palette.surface)
            addView(kit.text(s.appName, 22f, kit.palette.accentBlue, bold = true).apply {
                setPadding(kit.dp(20f), kit.dp(24f), kit.dp(20f), kit.dp(16f))
            })
            addView(item(ScanGlyph.HOME, s.drawerHome) { filesTab = false; activity.render() })
            addView(item(ScanGlyph.CAMERA, s.drawerCamera) { activity.openCamera(null, autoCapture = false) })
            addView(item(ScanGlyph.GALLERY, s.drawerGallery) { activity.startImport(null) })
            addView(item(ScanGlyph.SETTINGS, s.drawerSettings) { activity.open(SettingsScreen(activity)) })
            addView(item(ScanGlyph.UPDATE, s.drawerUpdates) { activity.checkForUpdates() })
            addView(item(ScanGlyph.SUPPORT, s.drawerSupport) { activity.openSupport() })
            // Making the panel clickable consumes taps on it, so they do not reach the scrim
            // below, whose listener would close the drawer.
            isClickable = true
        }
        return FrameLayout(activity).apply {
            // A semi-transparent black scrim covers the rest of the screen, and a tap on it closes
            // the drawer.
            setBackgroundColor(Color.argb(140, 0, 0, 0))
            setOnClickListener { drawerOpen = false; activity.render() }
            addView(panel, FrameLayout.LayoutParams(kit.dp(300f), ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
}
