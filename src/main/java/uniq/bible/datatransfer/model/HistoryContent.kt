/*
 * Serializable pair of ari and timestamp; the no-argument constructor zeroes both.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryContent(
    val ari: Int,
    val timestamp: Long,
) {
    constructor() : this(0, 0L)
}
