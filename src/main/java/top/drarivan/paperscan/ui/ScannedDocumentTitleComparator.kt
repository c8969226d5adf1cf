/*
 * Orders scanned documents alphabetically by title, using root-locale lowercasing. Titles that
 * differ only in case compare as equal.
 */
package top.drarivan.paperscan.ui

import java.util.Locale
import top.drarivan.paperscan.domain.model.ScannedDocument

class ScannedDocumentTitleComparator : Comparator<ScannedDocument> {
    override fun compare(o1: ScannedDocument, o2: ScannedDocument): Int =
        compareValues(
            o1.title.lowercase(Locale.ROOT),
            o2.title.lowercase(Locale.ROOT)
        )
}
