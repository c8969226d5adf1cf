/*
 * Names the fixed set of icons the UI can draw, covering navigation, capture, page editing, export
 * and settings actions.
 */
package top.drarivan.paperscan.ui

enum class ScanGlyph {
  MENU, SEARCH, CLOSE, BACK, CHECK, MORE,
  CAMERA, CAMERA_PLUS, GALLERY, SHARE, SAVE_IMG, EDIT, PDF, FILES,
  ADD_PAGE, REORDER, CROP, ROTATE, FILTER, CLEANUP, MARKUP, RESIZE, DELETE,
  FLASH_AUTO, FLASH_ON, FLASH_OFF, AUTO_DETECT, FULL_FRAME, SETTINGS,
  UPDATE, SUPPORT, HOME, PREV, NEXT,
  DOCX, BRAND_SCAN, COMBINE, HIGH_SPEED, SCAN_FRAME, SELECT_BOX, FOLDER_ADD, SORT_LINES,
}
