/*
 * Builds the framework views every screen is made of (texts, buttons, icon buttons, chips, the top
 * bar) coloured from one ScanPalette, and defines the Screen contract that MainActivity keeps on
 * its back stack. A new kit is made whenever the palette changes, so screens rebuilt afterwards
 * take the new colours.
 */
package top.drarivan.paperscan.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/** One screen on MainActivity's back stack; build is called again each time it comes to the top. */
interface Screen {
    fun build(): View
    fun onPause() {}
    fun onResume() {}
}

class ScreenKit(private val ctx: Context, val palette: ScanPalette) {

    fun dp(value: Float): Int = PaperScanTheme.dp(ctx, value)

    fun column(padDp: Float = 0f): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(padDp)
        setPadding(p, p, p, p)
    }

    fun row(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** A row that scrolls sideways when its children don't fit. */
    fun scrollingRow(vararg children: View): HorizontalScrollView = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(row().apply { children.forEach { addView(it, gap()) } })
    }

    fun text(value: CharSequence, sizeSp: Float = 15f, color: Int = palette.textPrimary, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun icon(glyph: ScanGlyph, color: Int = palette.textPrimary, sizeDp: Float = 24f) =
        ScanIconDrawable(glyph, color, dp(sizeDp))

    /** A square icon button; its label is the content description. */
    fun iconButton(glyph: ScanGlyph, label: String, onClick: () -> Unit): ImageButton = ImageButton(ctx).apply {
        setImageDrawable(icon(glyph))
        contentDescription = label
        background = PaperScanTheme.circle(palette.chipBg)
        val p = dp(10f)
        setPadding(p, p, p, p)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f))
    }

    /** A rounded button with an optional leading glyph; primary ones take the accent colour. */
    fun button(label: String, glyph: ScanGlyph? = null, primary: Boolean = false, onClick: () -> Unit): TextView {
        val fg = if (primary) Color.WHITE else palette.textPrimary
        return text(label, 14f, fg, bold = primary).apply {
            gravity = Gravity.CENTER
            background = PaperScanTheme.rounded(if (primary) palette.accentBlue else palette.surfaceElevated, 22f, ctx, palette.hairline, 1f)
            setPadding(dp(16f), dp(10f), dp(16f), dp(10f))
            if (glyph != null) {
                setCompoundDrawablesWithIntrinsicBounds(icon(glyph, fg, 20f), null, null, null)
                compoundDrawablePadding = dp(8f)
            }
            setOnClickListener { onClick() }
        }
    }

    /** A choice chip; the active one is drawn in the palette's active colours. */
    fun chip(label: String, active: Boolean, onClick: () -> Unit): TextView =
        text(label, 13f, if (active) palette.chipActiveText else palette.textPrimary, bold = active).apply {
            isSelected = active
            background = PaperScanTheme.rounded(if (active) palette.chipActiveBg else palette.chipBg, 16f, ctx)
            setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
            setOnClickListener { onClick() }
        }

    fun topBar(title: String, leading: View?, vararg actions: View): LinearLayout = row().apply {
        setBackgroundColor(palette.topBar)
        setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        if (leading != null) addView(leading)
        addView(text(title, 19f, bold = true).apply {
            setPadding(dp(12f), 0, dp(8f), 0)
            maxLines = 1
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        actions.forEach { addView(it, gap()) }
    }

    fun gap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { marginEnd = dp(8f) }

    fun fill(weight: Float = 1f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight)
}
