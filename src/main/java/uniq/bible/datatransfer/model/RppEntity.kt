/*
 * Serializable reading-plan progress entity carrying its gid, kind and creator id alongside its
 * content.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class RppEntity(
    override val gid: String,
    override val kind: String,
    override val creator_id: String,
    val content: RppContent,
) : EntityWithKind()
