package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

/**
 * gid, kind and creator_id override EntityWithKind; content decodes as a nested PinsContent.
 */
@Serializable
data class PinsEntity(
    override val gid: String,
    override val kind: String,
    override val creator_id: String,
    val content: PinsContent
): EntityWithKind() {
    // Empty instance; every field is still required when deserializing
    constructor() : this("", "", "", PinsContent())
}
