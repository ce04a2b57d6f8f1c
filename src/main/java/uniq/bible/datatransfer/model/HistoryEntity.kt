/*
 * Concrete serializable entity combining gid, kind and creator_id with one HistoryContent payload.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntity(
    override val gid: String,
    override val kind: String,
    override val creator_id: String,
    val content: HistoryContent,
) : EntityWithKind() {
    /**
     * No-argument constructor fills empty strings and a zeroed HistoryContent.
     */
    constructor() : this("", "", "", HistoryContent())
}
