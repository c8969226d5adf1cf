/*
 * Maps theme modes to string keys; a key matching no entry resolves to DARK.
 */
package top.drarivan.paperscan.domain.model

enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light"),
    ;

    companion object {
        fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: DARK
    }
}
