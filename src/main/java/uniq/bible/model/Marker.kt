/*
 * Marker data whose kind is stored as an integer code.
 */
package uniq.bible.model

import java.util.Date

data class Marker(
    var gid: String,
    var kind: Kind,
    var ari: Int,
    var verseCount: Int,
    var caption: String,
    var createTime: Date,
    var modifyTime: Date,
) {
    /**
     * The codes are what the Marker table stores. fromCode throws NoSuchElementException for any
     * code other than 1, 2 or 3.
     */
    enum class Kind(val code: Int) {
        bookmark(1), note(2), highlight(3);

        companion object {
            fun fromCode(code: Int) = values().first { it.code == code }
        }
    }

    companion object {
        fun createEmptyMarker() = Marker("", Kind.bookmark, 0, 1, "", Date(), Date())
    }
}
