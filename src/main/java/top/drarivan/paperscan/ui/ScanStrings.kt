/*
 * Builds every user-facing label once, choosing English or Spanish text from a single flag fixed
 * at construction. The companion factory turns the user's language setting, either an explicit
 * choice or the system locale, into that flag, so callers get a dictionary without checking the
 * locale themselves. Plain fields hold fixed labels, while the functions format page counts or map
 * domain enums to display names. Every field is computed in the constructor, so a language change
 * only takes effect by building a new instance.
 */
package top.drarivan.paperscan.ui

import java.util.Locale

import top.drarivan.paperscan.domain.model.AppLanguage
import top.drarivan.paperscan.domain.model.CaptureMode
import top.drarivan.paperscan.domain.model.PageSizePreset
import top.drarivan.paperscan.domain.model.PdfQuality
import top.drarivan.paperscan.domain.model.ScanFilter

/**
 * 本地化 UI 字典 (i18n Dictionary)
 * 依語系提供英文或西班牙文介面字串，可自動匹配系統語言。
 */
class ScanStrings(val isEn: Boolean) {

    // 1. 品牌與主介面 Home
    val appName = "PaperScan"
    /**
     * Each label picks its English text when isEn is true and its Spanish text otherwise. The
     * choice is made once per instance, so these values never change after construction.
     */
    val tabHome = if (isEn) "Home" else "Inicio"
    val tabFiles = if (isEn) "Files" else "Archivos"
    val filesTitle = if (isEn) "Scans" else "Digitalizaciones"
    val recentScans = if (isEn) "Recent Scans" else "Digitalizaciones recientes"
    val searchHint = if (isEn) "Search scans..." else "Buscar digitalizaciones..."

    /**
     * Only exactly 1 takes the singular. Zero, larger and negative counts all take the plural, so
     * pageCount(0) gives "0 pages" and pageCount(3) on a Spanish dictionary gives "3 páginas".
     */
    fun pageCount(n: Int): String = if (isEn) {
        if (n == 1) "1 page" else "$n pages"
    } else {
        if (n == 1) "1 página" else "$n páginas"
    }

    // 2. 空狀態 Empty State
    val emptyTitle = if (isEn) "You don't have any scans" else "No tiene ninguna digitalización"
    val emptySubtitle = if (isEn) "Start a new scan from the camera or imported photos." else "Comenzar nueva digitalización desde la cámara o fotos importadas."

    // 3. 懸浮按鈕 FABs
    val fabCombine = if (isEn) "Combine files" else "Combinar archivos"
    val fabFromPhotos = if (isEn) "Create from photos" else "Crear a partir de fotos"
    val fabHighSpeed = if (isEn) "High-speed scan" else "Digitalización de alta velocidad"
    val fabCreateScan = if (isEn) "Create scan" else "Crear digitalización"

    // 4. 檔案操作 Actions
    val saveJpeg = if (isEn) "Save as JPEG" else "Guardar JPEG"
    /**
     * Short action labels like these are plain vals shared by every screen that reads this
     * dictionary, so editing one changes it everywhere.
     */
    val share = if (isEn) "Share" else "Compartir"
    val modify = if (isEn) "Modify" else "Modificar"
    val openPdf = if (isEn) "Open PDF" else "Abrir PDF"
    val exportDocx = if (isEn) "Export DOCX" else "Exportar DOCX"
    val rename = if (isEn) "Rename" else "Renombrar"
    val delete = if (isEn) "Delete" else "Eliminar"
    val cancel = if (isEn) "Cancel" else "Cancelar"
    val save = if (isEn) "Save" else "Guardar"
    val savePdf = if (isEn) "Save PDF" else "Guardar PDF"
    val apply = if (isEn) "Apply" else "Aplicar"
    val done = if (isEn) "Done" else "Listo"
    val undo = if (isEn) "Undo" else "Deshacer"
    val clear = if (isEn) "Clear" else "Limpiar"
    val actionFailed = if (isEn) "That didn't work" else "No se pudo completar"

    // 5. 導覽菜單 Drawer
    val drawerHome = if (isEn) "Home · Recent Scans" else "Inicio · Escaneos recientes"
    val drawerCamera = if (isEn) "New Scan (Camera)" else "Nuevo escaneo (Cámara)"
    val drawerGallery = if (isEn) "Import Photo & Align" else "Importar foto y alinear"
    val drawerSettings = if (isEn) "Preferences" else "Preferencias"
    val drawerUpdates = if (isEn) "Check for updates (OTA)" else "Buscar actualizaciones (OTA)"
    val drawerSupport = if (isEn) "Support Chat (paperscan.example)" else "Chat de soporte (paperscan.example)"

    // 6. 相機與狀態 Camera
    val lookingForDoc = if (isEn) "Looking for document..." else "Buscando documento..."
    val docDetected = if (isEn) "Document detected · Tap shutter" else "Documento detectado · Toca para capturar"
    val autoCaptureOn = if (isEn) "Auto ON" else "Auto SÍ"
    /**
     * Labels that read the same in both languages skip the isEn check and are plain constants.
     */
    val autoCaptureOff = "Manual"
    val flashAuto = "Auto"
    val flashOn = if (isEn) "On" else "Sí"
    val flashOff = if (isEn) "Off" else "No"
    val retake = if (isEn) "Retake" else "Repetir"
    val keepScanning = if (isEn) "Keep scanning" else "Seguir escaneando"

    // 7. 裁切對齊 Cropping
    val adjustBorders = if (isEn) "Adjust & Align Borders" else "Alinear bordes"
    val autoDetect = if (isEn) "Auto Detect" else "Auto"
    val noCrop = if (isEn) "Full Photo" else "Sin recorte"

    // 相機權限與匯入 Permission & Import
    val cameraPermTitle = if (isEn) "Camera permission needed" else "Se requiere permiso de cámara"
    val cameraPermBtn = if (isEn) "Allow Camera" else "Permitir cámara"
    val importPhotoBtn = if (isEn) "Import Photo from Gallery" else "Importar foto de galería"

    // 8. 編輯工具 Editing
    val toolAddPage = if (isEn) "Add page" else "Añadir"
    val toolReorder = if (isEn) "Reorder" else "Reordenar"
    val toolCrop = if (isEn) "Crop" else "Recortar"
    val toolRotate = if (isEn) "Rotate" else "Rotar"
    val toolFilter = if (isEn) "Filters" else "Filtros"
    val toolCleanup = if (isEn) "Clean up" else "Limpiar"
    val toolMarkup = if (isEn) "Markup" else "Anotar"
    val toolResize = if (isEn) "Resize" else "Tamaño"
    val toolDelete = if (isEn) "Delete" else "Eliminar"
    
    /**
     * The Spanish variants here are shortened words rather than full translations, so they are not
     * interchangeable with the longer English phrases when matching text.
     */
    val applyAllPages = if (isEn) "Apply to all pages" else "Aplicar a todas"
    val moveLeft = if (isEn) "Move left" else "Izquierda"
    val moveRight = if (isEn) "Move right" else "Derecha"
    
    // 9. 工具提示 Cleanup & Markup hints
    val cleanupHint = if (isEn) "Drag your finger to erase marks or shadows" else "Desliza el dedo para borrar manchas o sombras"
    val markupHint = if (isEn) "Draw annotations or signature on the page" else "Dibuja anotaciones o firma sobre la página"

    // 10. 設定輸入頁 Settings
    val settingsTitle = if (isEn) "Preferences" else "Preferencias"
    val themeLabel = if (isEn) "Appearance" else "Apariencia"
    val themeLight = if (isEn) "Light" else "Claro"
    val themeDark = if (isEn) "Dark" else "Oscuro"
    val themeSystem = if (isEn) "System" else "Sistema"
    
    val languageLabel = if (isEn) "Language" else "Idioma"
    val defaultFilterLabel = if (isEn) "Default scan filter" else "Filtro por defecto"
    val defaultQualityLabel = if (isEn) "PDF compression quality" else "Calidad PDF"
    val autoDetectLabel = if (isEn) "Auto-detect paper borders" else "Detectar bordes automáticamente"
    
    val engineSection = if (isEn) "About PaperScan" else "Acerca de PaperScan"
    /**
     * The whole multi-line sentence is chosen as one string by the if/else expression rather than
     * assembled from parts.
     */
    val engineDesc = if (isEn) 
        "100% pure Kotlin 2.3 + Rust 16 KB ELF native optical engine. Offline PDF/DOCX builder, zero cloud uploads, signed OTA updates via paperscan.example." 
    else 
        "Motor óptico 100% Kotlin 2.3 + Rust nativo 16 KB ELF. Generador PDF/DOCX local sin nube, actualizaciones OTA firmadas vía paperscan.example."

    // 11. 列舉名稱本地化 Mappings
    fun modeLabel(mode: CaptureMode): String = when (mode) {
        // The when has no else branch, so it is exhaustive over the enum. Adding a new CaptureMode
        // constant makes this function fail to compile until it gets a label, and the same holds
        // for the other mapping functions below.
        CaptureMode.DOCUMENT -> if (isEn) "Document" else "Documento"
        CaptureMode.WHITEBOARD -> if (isEn) "Whiteboard" else "Pizarra"
        CaptureMode.CARD -> if (isEn) "ID Card" else "Carnet de identidad"
        CaptureMode.FORM -> if (isEn) "Form" else "Formulario"
    }

    fun filterLabel(filter: ScanFilter): String = when (filter) {
        // Both of these labels are the same in English and Spanish.
        ScanFilter.ORIGINAL -> "Original"
        ScanFilter.MAGIC_COLOR -> "Color"
        ScanFilter.GRAYSCALE -> if (isEn) "Grayscale" else "Grises"
        ScanFilter.BLACK_WHITE -> if (isEn) "B&W" else "B/N"
    }

    /**
     * Each PDF quality level maps to one fixed display name, with no formatting or numbers added.
     */
    fun qualityLabel(q: PdfQuality): String = when (q) {
        PdfQuality.COMPACT -> if (isEn) "Compact" else "Compacto"
        PdfQuality.BALANCED -> if (isEn) "Balanced" else "Equilibrado"
        PdfQuality.HIGH -> if (isEn) "High HD" else "Alta HD"
    }

    fun pageSizeLabel(p: PageSizePreset): String = when (p) {
        PageSizePreset.AUTO_FIT -> if (isEn) "Auto Fit" else "Automático"
        // The portrait A4 label is shared by both languages. Only the landscape variant gets a
        // translated suffix.
        PageSizePreset.A4_PORTRAIT -> "A4"
        PageSizePreset.A4_LANDSCAPE -> if (isEn) "A4 Landscape" else "A4 Horiz."
        PageSizePreset.US_LETTER -> if (isEn) "US Letter" else "Carta"
        PageSizePreset.LEGAL -> if (isEn) "Legal" else "Oficio"
        PageSizePreset.BUSINESS_CARD -> if (isEn) "Card" else "Tarjeta"
    }

    /**
     * The factory is the only place in this class that reads the locale; instances built directly
     * with the constructor ignore it.
     */
    companion object {
        // 根據使用者設定的語言回傳字典；SYSTEM 依系統語系判定
        fun forLanguage(lang: AppLanguage): ScanStrings {
            // The when covers every AppLanguage value, so en is always assigned and no fallback
            // branch is needed.
            val en = when (lang) {
                AppLanguage.EN -> true
                AppLanguage.ES -> false
                // The default locale's language code is lowercased with the US locale so the
                // result does not depend on the device's own case rules. Any code starting with
                // "en" selects English, and every other language falls back to Spanish; a device
                // set to French gives "fr", which does not start with "en", so Spanish is used.
                AppLanguage.SYSTEM -> Locale.getDefault().language.lowercase(Locale.US).startsWith("en")
            }
            // A new dictionary is built on every call. Nothing is cached, so callers that need the
            // same language repeatedly should keep the returned instance.
            return ScanStrings(en)
        }
    }
}
