/*
 * Null or unrecognised codes resolve to SYSTEM, so a stored value always maps to an entry.
 */
package top.drarivan.paperscan.domain.model

enum class AppLanguage(val code: String) {
    SYSTEM("system"),
    ES("es"),
    EN("en");

    companion object {
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
