/*
 * Plain history row holding a verse ari, a timestamp and its creator id.
 */
package uniq.bible.base.util

object History {
    data class Entry(
        val gid: String,
        val ari: Int,
        val timestamp: Long,
        val creator_id: String,
    )
}
