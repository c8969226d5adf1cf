/*
 * Holds one complete colour scheme as packed ARGB ints, with isDark telling callers which theme it
 * belongs to.
 */
package top.drarivan.paperscan.ui

data class ScanPalette(
  val isDark: Boolean,
  val bg: Int,
  val surface: Int,
  val surfaceElevated: Int,
  val topBar: Int,
  val hairline: Int,
  val textPrimary: Int,
  val textSecondary: Int,
  val accentBlue: Int,
  val accentTeal: Int,
  val chipBg: Int,
  val chipActiveBg: Int,
  val chipActiveText: Int,
  val danger: Int,
  val badgePdfBg: Int,
  val badgePdfText: Int,
)
