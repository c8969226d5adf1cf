/*
 * Lists the demo root screens, each with a lowercase key, and fromKey resolves these keys so that
 * input such as "Crop" still selects CROP.
 */
package top.drarivan.paperscan.domain.model

/**
 * Pantallas raíz de demostración.
 */
enum class DemoScene(val key: String) {
    LIBRARY("library"),

    CROP("crop"),

    FILTERS("filters"),

    SETTINGS("settings");

    companion object {
        /** Búsqueda sin distinguir mayúsculas; si no coincide ninguna, `LIBRARY`. */
        fun fromKey(key: String?): DemoScene =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: LIBRARY
    }
}
