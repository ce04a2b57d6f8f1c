/*
 * Serializable marker payload of Int fields plus a caption; the no-arg constructor sets every
 * number to zero.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkerContent(
    val kind: Int,
    val ari: Int,
    val verseCount: Int,
    val createTime: Int,
    val modifyTime: Int,
    val caption: String,
) {
    constructor() : this(0, 0, 0, 0, 0, "")
}
