/*
 * Supplies two fixed colour palettes, helpers that convert dp to pixels for the Context's display,
 * and builders for flat-filled rectangle or oval GradientDrawables. Callers pick Light or Dark and
 * pass its colours to rounded, which sizes its corners and border through dpF and dp, or to
 * circle, which takes its border width in pixels.
 */
package top.drarivan.paperscan.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/**
 * PaperScan design system: light and dark palettes, dp conversions, and small
 * programmatic drawable factories.
 */
object PaperScanTheme {

  /**
   * Every ScanPalette field must be supplied, so adding a colour means updating both palettes.
   */
  val Light = ScanPalette(
    isDark = false,
    bg = Color.parseColor("#F5F5F5"),
    surface = Color.parseColor("#FFFFFF"),
    surfaceElevated = Color.parseColor("#FAFAFA"),
    topBar = Color.parseColor("#FFFFFF"),
    hairline = Color.parseColor("#E6E6E6"),
    textPrimary = Color.parseColor("#2C2C2C"),
    textSecondary = Color.parseColor("#6E6E6E"),
    accentBlue = Color.parseColor("#1473E6"),
    accentTeal = Color.parseColor("#00839E"),
    chipBg = Color.parseColor("#EFEFEF"),
    chipActiveBg = Color.parseColor("#E3F0FD"),
    chipActiveText = Color.parseColor("#1473E6"),
    danger = Color.parseColor("#D7373F"),
    badgePdfBg = Color.parseColor("#FDECEC"),
    badgePdfText = Color.parseColor("#C9252D"),
  )

  /**
   * The same fields with isDark set, so callers can branch on the flag instead of comparing
   * colours.
   */
  val Dark = ScanPalette(
    isDark = true,
    bg = Color.parseColor("#000000"),
    surface = Color.parseColor("#161616"),
    surfaceElevated = Color.parseColor("#282828"),
    topBar = Color.parseColor("#000000"),
    hairline = Color.parseColor("#242424"),
    textPrimary = Color.parseColor("#F4F4F4"),
    textSecondary = Color.parseColor("#9E9E9E"),
    accentBlue = Color.parseColor("#63A4FF"),
    accentTeal = Color.parseColor("#00897B"),
    chipBg = Color.parseColor("#242424"),
    chipActiveBg = Color.parseColor("#18324F"),
    chipActiveText = Color.parseColor("#63A4FF"),
    danger = Color.parseColor("#F05252"),
    badgePdfBg = Color.parseColor("#381B1D"),
    badgePdfText = Color.parseColor("#FF7A7F"),
  )

  /**
   * Scales by display density and truncates toward zero: 1.5dp at density 2.625 gives 3.9375,
   * which returns 3.
   */
  fun dp(ctx: Context, value: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics).toInt()

  /**
   * Keeps the fraction, for float-pixel values such as corner radii.
   */
  fun dpF(ctx: Context, value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics)

  /** Rounded rect drawable with flat fill and optional stroke (at least 1px wide). */
  fun rounded(fill: Int, radiusDp: Float, ctx: Context, strokeColor: Int = 0, strokeDp: Float = 0f): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dpF(ctx, radiusDp)
      setColor(fill)
      // A border is added only when both width and colour are nonzero. A width that truncates to
      // zero is raised to 1 so the border stays visible: 0.3dp at density 2 gives 0 and becomes 1.
      if (strokeDp > 0f && strokeColor != 0) setStroke(dp(ctx, strokeDp).coerceAtLeast(1), strokeColor)
    }

  /** Circle drawable with flat fill and optional stroke. */
  fun circle(fill: Int, strokeColor: Int = 0, strokePx: Int = 0): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(fill)
      // Unlike rounded, the border width is used as raw pixels, with no dp conversion and no
      // minimum.
      if (strokePx > 0 && strokeColor != 0) setStroke(strokePx, strokeColor)
    }
}
